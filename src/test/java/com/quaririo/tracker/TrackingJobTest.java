/*
 * Drives the tracking list in MainActivity and the screens it opens, using the rows the prepared
 * server returns for the signed-in account. Before each test, setup fixes a last known GPS
 * location so row distances can be computed. It then waits for three rows and lays out the window,
 * so row views exist before any test reads or clicks them. The tests cover search filtering, the
 * map opened from a row, marker switching, map type, refreshing under other credentials, a second
 * account whose vehicles lack data, and the engine-cut screen reached from a row's options menu.
 */
package com.quaririo.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.quaririo.tracker.share.MySession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class TrackingJobTest {

    private MainActivity main;
    private RecyclerView list;
    /**
     * The device position used as the last known GPS fix; the distance column is measured from it.
     */
    private final Location here = new Location(LocationManager.GPS_PROVIDER);

    @Before
    public void showTrackingList() throws Exception {
        AppTestSupport.server();
        AppTestSupport.signIn();
        // Fine-location permission is granted before the activity is built, so the app may read
        // the last known location set just below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        here.setLatitude(13.7234);
        here.setLongitude(100.5601);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.recyclerView);
        // The list loads from the server after setup returns, so the test polls until the
        // signed-in account's three vehicles are in the adapter.
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 3);
        // Laying out the window creates the row views; without it findViewHolderForAdapterPosition
        // in row() finds no holder.
        AppTestSupport.layout(main.getWindow().getDecorView());
    }

    private View row(int position) {
        // Only laid-out positions have a holder; an unlaid position returns null here and the test
        // fails with a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listShowsVehiclesTotalAndFiltersBySearch() {
        TextView total = main.findViewById(R.id.tv_total);
        // The spaces around 3 keep the check from matching a 3 inside a longer number such as 13.
        assertTrue(total.getText().toString().contains(" 3 "));
        assertEquals("ABC-1234", ((TextView) row(0).findViewById(R.id.tv_plate_no)).getText().toString());
        assertEquals("SMITH JOHN", ((TextView) row(0).findViewById(R.id.tv_license_name)).getText().toString());
        float[] metres = new float[1];
        Location.distanceBetween(here.getLatitude(), here.getLongitude(), 13.7652, 100.5689, metres);
        // The expected distance is worked out with the same Location.distanceBetween call, from
        // here to the second vehicle's coordinates, then shown in kilometres with three decimals.
        assertEquals(String.format("%.3f", metres[0] / 1000), ((TextView) row(1).findViewById(R.id.tv_cal_dist)).getText().toString());

        ((EditText) main.findViewById(R.id.editTextversion)).setText("klm");
        // Layout runs again so the search text's filtering reaches the adapter and the total line
        // before the counts are read.
        AppTestSupport.layout(main.getWindow().getDecorView());
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(total.getText().toString().contains(" 1 "));
    }

    @Test
    public void rowOpensMapWithMarkersInfoWindowAndMapTypes() throws Exception {
        row(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Clicking a row starts the map screen with that vehicle's IMEI as the "imei" extra.
        assertEquals("358000000000011", intent.getStringExtra("imei"));

        TrackingMapsActivity map = Robolectric.buildActivity(TrackingMapsActivity.class, intent).setup().get();
        // The map fragment's view is a FrameLayout whose first child is the map's row of marker
        // icons, one ImageView per marker.
        ViewGroup mapView = (ViewGroup) ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getView();
        // The map comes through getMapAsync, which posts to the main looper, so the info window
        // with the plate view appears only after waiting.
        AppTestSupport.waitFor(() -> map.findViewById(R.id.tv_plate_no) != null);
        // There are three marker icons, one for each vehicle in the list.
        assertEquals(3, ((ViewGroup) mapView.getChildAt(0)).getChildCount());
        assertEquals(": ABC-1234", ((TextView) map.findViewById(R.id.tv_plate_no)).getText().toString());

        ((ViewGroup) mapView.getChildAt(0)).getChildAt(1).performClick();
        // Clicking the second icon replaces the shown info window, so the plate changes to the
        // second vehicle's.
        AppTestSupport.waitFor(() -> ((TextView) map.findViewById(R.id.tv_plate_no)).getText().toString().equals(": KLM-5678"));

        map.findViewById(R.id.bt_maptype).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the map-type dialog is the choice asserted below to give a satellite map.
        dialog.getListView().performItemClick(null, 1, 1);
        // A one-slot array lets the lambda hand the map back to the test.
        GoogleMap[] ready = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> ready[0] = m);
        // getMapAsync delivers through a post to the main looper, so the map is available only
        // after waiting.
        AppTestSupport.waitFor(() -> ready[0] != null);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, ready[0].getMapType());
    }

    @Test
    public void refreshShowsAnEmptiedAccount() throws Exception {
        // New credentials are written to the session and the fragment refreshes, so the list
        // reloads under the "fresh" account, which has no vehicles.
        MySession session = new MySession(main);
        session.setUsername("fresh");
        session.setPassword("fresh1234");
        ((TrackingFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFrame)).refreshItems();
        TextView total = main.findViewById(R.id.tv_total);
        AppTestSupport.waitFor(() -> total.getText().toString().contains(" 0 "));
        AppTestSupport.layout(main.getWindow().getDecorView());
        // After layout an empty adapter leaves the RecyclerView with no child views.
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void vehiclesWithoutHeadingFixOrKnownIconAreListedAndMapped() throws Exception {
        MySession session = new MySession(main);
        session.setUsername("other");
        session.setPassword("other1234");
        // A new MainActivity is built after the credentials change, so it loads the "other"
        // account's two vehicles instead of the three from setup.
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rows = other.findViewById(R.id.recyclerView);
        AppTestSupport.waitFor(() -> rows.getAdapter().getItemCount() == 2);
        AppTestSupport.layout(other.getWindow().getDecorView());
        View noFix = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("OTH-0002", ((TextView) noFix.findViewById(R.id.tv_plate_no)).getText().toString());
        noFix.findViewById(R.id.textViewOptions).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu1));
        // Choosing menu1 on the vehicle without a fix must start no activity.
        assertNull(shadowOf(other).getNextStartedActivity());

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        TrackingMapsActivity map = Robolectric.buildActivity(TrackingMapsActivity.class, shadowOf(other).getNextStartedActivity()).setup().get();
        ViewGroup mapView = (ViewGroup) ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getView();
        AppTestSupport.waitFor(() -> map.findViewById(R.id.tv_plate_no) != null);
        assertEquals(": OTH-0001", ((TextView) map.findViewById(R.id.tv_plate_no)).getText().toString());
        // Only one marker icon is added, for OTH-0001.
        assertEquals(1, ((ViewGroup) mapView.getChildAt(0)).getChildCount());
    }

    @Test
    public void optionsMenuOpensEngineCutAndShowsReply() throws Exception {
        row(0).findViewById(R.id.textViewOptions).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu3));
        // Idling the main looper lets the screen picked from the menu appear before its views are
        // looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("ABC-1234", ((TextView) main.findViewById(R.id.tv_plate_no)).getText().toString());
        main.findViewById(R.id.btn_engine_cut1).performClick();
        TextView reply = main.findViewById(R.id.tv_resp);
        AppTestSupport.waitFor(() -> reply.getText().length() > 0);
        // The reply must match this text exactly, plate prefix included.
        assertEquals("ABC-1234: engine-cut command ws sent", reply.getText().toString());
        // A reply that reports a sent command is shown in blue.
        assertEquals(Color.BLUE, reply.getCurrentTextColor());
    }
}
