/*
 * Runs the history enquiry flow against the stub server. Setup signs in, opens the history menu,
 * waits for the device spinner to fill, lays out the window so the spinner has a selected view,
 * checks the first device, enters a start date and presses enquiry. The tests then check the
 * result list and its totals, leaving the screens before any reply arrives, and opening a row on
 * the history map, including the info window and a change of map type.
 */
package com.quaririo.tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {

    private MainActivity main;

    @Before
    public void queryHistory() throws Exception {
        AppTestSupport.server();
        AppTestSupport.signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_history);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Spinner devices = main.findViewById(R.id.sp_device);
        // The device list arrives from the server later, so the spinner's adapter stays null until
        // then. Three devices are expected for the demo user.
        AppTestSupport.waitFor(() -> devices.getAdapter() != null && devices.getAdapter().getCount() == 3);
        // getSelectedView returns a row only once the spinner has laid out its children, so the
        // decor view is measured first.
        AppTestSupport.layout(main.getWindow().getDecorView());
        assertEquals("ABC-1234", ((TextView) devices.getSelectedView()).getText().toString());
        ((EditText) main.findViewById(R.id.et_date1)).setText("01/12/2026");
        main.findViewById(R.id.bt_enquiry).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void enquiryListsPointsWithTotals() throws Exception {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The stub is expected to hold ten points for this device and day.
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("ABC-1234", text(R.id.tv_plate_no));
        // The expected figures are the totals the app derives from those ten points: durations as
        // hh:mm:ss and amounts with two decimals.
        assertEquals("00:55:00", text(R.id.tv_run_duration));
        assertEquals("00:20:00", text(R.id.tv_start_duration));
        assertEquals("02:35:00", text(R.id.tv_park_duration));
        assertEquals("5.55", text(R.id.tv_distance));
        assertEquals("3.30", text(R.id.tv_fuel));
        assertEquals("107.25", text(R.id.tv_fuel_cost));
    }

    @Test
    public void leavingBeforeRepliesComeIsQuiet() throws Exception {
        List<Runnable> requests = new ArrayList<>();
        // Every AsyncTask started after this line is held in requests and not run.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        // Back from the result list returns to the query form, whose enquiry button then starts a
        // second query.
        main.onBackPressed();
        main.findViewById(R.id.bt_enquiry).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.onBackPressed();
        shadowOf(main).clickMenuItem(R.id.action_tracking);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The test expects exactly four tasks to be queued by these moves. None has run yet, so
        // every reply arrives after the screen that asked for it has gone.
        assertEquals(4, requests.size());
        requests.forEach(Runnable::run);
        // Running the stale replies must not break the app: the wait only ends once the screen now
        // shown has put text in tv_total.
        AppTestSupport.waitFor(() -> main.<TextView>findViewById(R.id.tv_total).getText().length() > 0);
    }

    @Test
    public void rowOpensHistoryMapWithPointsAndInfoWindow() throws Exception {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 10);
        AppTestSupport.layout(main.getWindow().getDecorView());
        // The third row (index 2) is expected to carry gpsdata_id 1003, which the row hands to the
        // map through the intent.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(1003, intent.getIntExtra("gpsdata_id", 0));

        // Building the map activity with the captured intent gives it the extras the row put
        // there.
        HistoryMapsActivity map = Robolectric.buildActivity(HistoryMapsActivity.class, intent).setup().get();
        SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.history_tracking_map);
        AppTestSupport.waitFor(() -> map.findViewById(R.id.position_window_label) != null);
        // The map view's inner view is expected to hold ten children, the same number as the
        // history points.
        assertEquals(10, ((ViewGroup) ((ViewGroup) fragment.getView()).getChildAt(0)).getChildCount());
        // The label shows the point's time in year-month-day form with a leading ": ".
        assertEquals(": 2026-12-01 08:15:00", ((TextView) map.findViewById(R.id.position_window_label)).getText().toString());
        assertEquals(": ABC-1234", ((TextView) map.findViewById(R.id.position_window_plate_no)).getText().toString());

        // This opens the map type chooser. Choosing item 3 is expected to switch the map to
        // hybrid.
        map.findViewById(R.id.history_cdModeButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        GoogleMap[] ready = new GoogleMap[1];
        // getMapAsync delivers the map on the main looper, so waitFor's idling is what lets the
        // callback run.
        fragment.getMapAsync(m -> ready[0] = m);
        AppTestSupport.waitFor(() -> ready[0] != null);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, ready[0].getMapType());
    }
}
