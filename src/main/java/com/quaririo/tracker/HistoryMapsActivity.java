/*
 * Draws a vehicle's recorded track on a Google map and lets the user inspect each point. onCreate
 * requests the map asynchronously. onMapReady then reads the preselected record id, device
 * identifiers and centre coordinates from the intent extras, along with the serialized list of
 * HistoryDataMap records, and calls showHistory. showHistory adds one marker per record, with an
 * icon picked from its status fields, joins all points with a blue polyline and opens the window
 * of the record whose id matches. Each selected marker gets a MarkerInfoAdapter that starts a
 * GeocodeTask, and the resolved address is shown only while that adapter is still the one in
 * selectedInfo.
 */
package com.quaririo.tracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HistoryMapsActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Assigned in onMapReady before showHistory runs; showHistory, the marker handlers,
     * GeocodeTask and the map-type dialog all draw through this one instance.
     */
    private GoogleMap map;

    /**
     * Centre latitude from the intent extras; only the final camera move in showHistory reads it,
     * because showHistory's loop uses its own local lat and lng that shadow these fields.
     */
    private double lat;

    private double lng;

    /**
     * Id of the record to open on start; showHistory compares each record's getGpsdata_id against
     * it, and it stays 0 until onMapReady reads the extra.
     */
    int gpsDataId = 0;

    /**
     * Shown in every info window whichever marker is selected, since getInfoContents reads it from
     * the activity rather than from the record; plateNo below works the same way.
     */
    private String imei;

    private String plateNo;

    private int position;

    private String dataDate;

    /**
     * Listed in the same order as the dialog's switch cases 0 to 3 and as the map type constants
     * NORMAL (1) to HYBRID (4), which is what lets showMapTypeDialog subtract one from getMapType
     * to find the checked item.
     */
    private static final CharSequence[] MAP_TYPE_NAMES =
            { "Road Map", "Satellite", "Terrain", "Hybrid" };

    /**
     * Deserialized from the "data" intent extra in onMapReady; showHistory walks it in order, so
     * list order is also the order in which the polyline connects points.
     */
    private List<HistoryDataMap> trackingData;

    /**
     * Rebuilt on each showHistory call and keyed by the Marker objects addMarker returned, so
     * onMarkerClick can recover the record behind a tapped marker.
     */
    HashMap<Marker, HistoryDataMap> markerData;

    /**
     * Adapter of the most recently selected marker; GeocodeTask compares its own adapter with this
     * one so a late address never reopens the window of a marker that is no longer selected.
     */
    MarkerInfoAdapter selectedInfo;

    /**
     * Resolves a marker position to an address in the background.
     */

    private class GeocodeTask extends AsyncTask<LatLng, Void, String> {

        Context context;

        Marker marker;

        MarkerInfoAdapter info;

        /**
         * The adapter receives the address text, and the marker is the one whose window is
         * refreshed once the lookup finishes.
         */
        public GeocodeTask (Context context,
                            MarkerInfoAdapter adapter,
                            Marker marker) {
            this.context = context;
            this.info = adapter;
            this.marker = marker;
        }

        protected String geocode(LatLng... params) {

            String resolved = "";

            Geocoder geocoder = new Geocoder(context);

            LatLng p1 = params[0];

            try {
                List<Address> listAddresses = geocoder.getFromLocation(p1.latitude,
                        p1.longitude,
                        1);

                // A null or empty result list leaves the empty string, so the window's address
                // line simply stays blank.
                if ((listAddresses != null) && (listAddresses.size() > 0)) {
                    Address addr = listAddresses.get(0);

                    if (addr.getFeatureName() != null) {
                        resolved += " " + addr.getFeatureName();
                    }

                    if (addr.getAddressLine(0) != null) {
                        resolved += " " + addr.getAddressLine(0);
                    }

                    if (addr.getAddressLine(1) != null) {
                        resolved += " " + addr.getAddressLine(1);
                    }

                    if (addr.getSubLocality() != null) {
                        resolved += " " + addr.getSubLocality();
                    }

                    if (addr.getAdminArea() != null) {
                        resolved += " " + addr.getAdminArea();
                    }
                }
            }
            catch (IOException e) {

                e.printStackTrace();
            }

            return resolved;
        }

        /**
         * Runs the lookup on a worker thread, since Geocoder.getFromLocation blocks while it
         * resolves the address.
         */
        @Override
        protected String doInBackground(LatLng... params) {
            return this.geocode(params);
        }

        /**
         * Runs on the UI thread; the text is saved in this task's adapter before the check against
         * selectedInfo decides whether to show it.
         */
        @Override
        protected void onPostExecute(String address) {

            Log.d("onPostExecute", address);

            info.setExtraText(address);

            /**
             * A marker tapped since keeps its own window
             */

            if (info != selectedInfo) {
                return;
            }

            // Info windows are drawn once as a snapshot, so the adapter is set again and
            // showInfoWindow called to make the map rerun getInfoContents with the new address.
            map.setInfoWindowAdapter(info);

            marker.showInfoWindow();
        }

    }

    /**
     * One instance per selected marker: the constructor inflates a private view and starts the
     * address lookup immediately, so each tap makes a new Geocoder request and the window first
     * appears with a blank address.
     */
    class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {

        HistoryDataMap info;

        Marker marker;

        View infoView;

        /**
         * Empty until GeocodeTask delivers the address, which is then written to the address field
         * on the next render.
         */
        String extraText = "";

        public MarkerInfoAdapter (Marker marker,
                                  HistoryDataMap object) {

            info = object;

            this.marker = marker;

            // Inflated once with no parent and reused for every render of this marker's window;
            // getInfoContents only overwrites its texts.
            infoView = getLayoutInflater().inflate(R.layout.history_info_row,
                    null);

            try {
                GeocodeTask task = new GeocodeTask(getApplicationContext(),
                        this,
                        this.marker);

                // Starts the lookup on the marker's position; the task holds this adapter so it
                // can hand the result back.
                task.execute(marker.getPosition());

            } catch (Exception ex) {

                Log.d("Geocoding Exception",
                        ex.getMessage());

            }

        }

        public void setExtraText(String text) {

            this.extraText = text;

        }

        /**
         * Returning null keeps the map's default window frame and makes it call getInfoContents
         * for the inner view.
         */
        @Override
        public View getInfoWindow(Marker marker) {

            return null;

        }

        /**
         * Called each time the window is rendered: fills in the record's date, coordinates, speed,
         * car status and external power status, plus the activity-wide imei and plate, each
         * prefixed with ": ", and the address without a prefix.
         */
        @Override
        public View getInfoContents(Marker marker) {

            /**
             * Fill in the info window fields
             */

            TextView plateText = infoView.findViewById(R.id.position_window_plate_no);

            TextView imeiText = infoView.findViewById(R.id.position_window_imei);

            TextView labelText = infoView.findViewById(R.id.position_window_label);

            TextView locationText = infoView.findViewById(R.id.position_window_location);

            TextView ioText = infoView.findViewById(R.id.position_window_io);

            TextView timeText = infoView.findViewById(R.id.position_window_time);

            TextView dateText = infoView.findViewById(R.id.position_window_date);

            TextView addressText = infoView.findViewById(R.id.position_window_address);

            TextView otherText1 = infoView.findViewById(R.id.position_window_other1);

            TextView otherText2 = infoView.findViewById(R.id.position_window_other2);

            imeiText.setText(": " + imei);

            plateText.setText(": " + plateNo);

            labelText.setText(": " + info.getData_date());

            locationText.setText(": " + info.getLat() + ", " + info.getLng());

            ioText.setText(": " + info.getSpeed());

            otherText1.setText(": " + info.getCar_status());

            otherText2.setText(": " + info.getExt_power_status());

            addressText.setText(this.extraText);

            return infoView;
        }

    };

    /**
     * Picks a marker drawable from a record's status fields. gpsValid "V" gives gpsv directly.
     * Otherwise a state other than "1" gives red_park. State "1" with ignition above 0 gives
     * green_ plus the compass suffix. With ignition 0, a voltage below a non-null accThreshold
     * gives acc_on, and anything else gives yellow_ plus the suffix. For example, ignition 0,
     * accThreshold 12.0 and voltage 11.5 yield acc_on.
     */
    private int getMarkerIconId(String gpsType,
                                int ignition,
                                int heading,
                                String gpsValid,
                                Double accThreshold,
                                Double voltage) {

        String location_name = "";

        int icon_id = 0;

        if (gpsValid.equals("V")) {

            /**
             * No GPS Data
             */

            icon_id = R.drawable.gpsv;

        } else {

            if (gpsType.equals("1")) {

                /**
                 * GPS Moving
                 */

                String direction = this.getCompassDirection(heading);

                if (ignition > 0) {

                    /**
                     * Ignition On
                     */

                    location_name = "drawable/green_" + direction;

                } else {

                    /**
                     * Ignition Off / Parking
                     */

                    if (accThreshold != null) {

                        int ret = Double.compare(voltage,
                                accThreshold);

                        if (ret < 0) {

                            location_name = "drawable/acc_on";

                        } else {

                            if (direction.length() != 0) {

                                location_name = "drawable/yellow_" + direction;

                            } else {

                                location_name = "drawable/yellow_n";

                            }
                        }

                    } else {

                        if (direction.length() != 0) {

                            location_name = "drawable/yellow_" + direction;

                        } else {

                            location_name = "drawable/yellow_n";

                        }
                    }
                }

            } else {

                /**
                 * GPS Parking / Power OFF
                 */

                location_name = "drawable/red_park";

            }

            // The "drawable/name" form carries the resource type, so defType can be null;
            // getIdentifier returns 0 when the name is not a resource in this package.
            icon_id = getResources().getIdentifier(location_name,
                    null,
                    getPackageName());
        }

        return icon_id;
    }

    /**
     * Maps a heading in degrees to a suffix for the icon names. Because heading is an int, the
     * decimal bounds act as whole-degree ranges: 23–67 "en", 68–112 "e", 113–157 "es", 158–202
     * "s", 203–247 "ws", 248–292 "w", 293–337 "wn". Everything else, including 0–22, 338 and up
     * and negative values, falls to "n"; for example, 90 gives "e" and 22 gives "n".
     */
    private String getCompassDirection(int heading) {

        String direction = "";

        /**
         * Compass (Heading Direction)
         */

        if ((heading >= 22.6) && (heading <= 67.5)) { // northeast

            direction = "en";

        } else if ((heading >= 67.6) && (heading <= 112.5)) { // east

            direction = "e";

        } else if ((heading >= 112.6) && (heading <= 157.5)) { // southest

            direction = "es";

        } else if ((heading >= 157.6) && (heading <= 202.5)) { // south

            direction = "s";

        } else if ((heading >= 202.6) && (heading <= 247.5)) { // southwest

            direction = "ws";

        } else if ((heading >= 247.6) && (heading <= 292.5)) { // west

            direction = "w";

        } else if ((heading >= 292.6) && (heading <= 337.5)) { // northwest

            direction = "wn";

        } else { // north

            direction = "n";

        }

        return direction;
    }

    /**
     * Replaces selectedInfo with a new adapter for the tapped marker's record, so any lookup still
     * running for an earlier marker is ignored when it finishes. Returning false also lets the map
     * apply its default tap behaviour of moving the camera to the marker.
     */
    private boolean onMarkerClick(final Marker marker) {

        HistoryDataMap s = markerData.get(marker);

        this.selectedInfo = new MarkerInfoAdapter(marker,
                s);

        map.setInfoWindowAdapter(selectedInfo);

        marker.showInfoWindow();

        return false;
    }

    /**
     * Shows a single-choice list with the current type checked; picking an entry applies that map
     * type at once and closes the dialog, and a touch outside cancels without changing anything.
     */
    private void showMapTypeDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Select Map Type");

        // Converts the map type constant to a list index; for example, MAP_TYPE_SATELLITE, which
        // is 2, gives index 1, "Satellite".
        int map_type = map.getMapType() - 1;

        builder.setSingleChoiceItems(MAP_TYPE_NAMES,
                map_type,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,
                                        int index) {

                        switch (index) {

                            case 0:

                                /**
                                 * Road Map
                                 */

                                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                                break;

                            case 1:

                                /**
                                 * Satellite
                                 */

                                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

                                break;

                            case 2:

                                /**
                                 * Terrain
                                 */

                                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

                                break;

                            case 3:

                                /**
                                 * Hybrid
                                 */

                                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

                                break;

                            default:

                                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                                break;
                        }

                        dialog.dismiss();
                    }
                });

        // Create the alert dialog using alert dialog builder
        AlertDialog dialog = builder.create();

        // Finally, display the alert dialog
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    /**
     * Called when the map is ready: reads the intent extras and shows the history.
     */

    @Override
    public void onMapReady(GoogleMap googleMap) {

        this.map = googleMap;

        Intent intent = getIntent();

        Bundle bundle = intent.getExtras();

        // Bundle.getInt returns 0 for a missing key, so a missing id matches only a record whose
        // id is 0.
        gpsDataId = bundle.getInt("gpsdata_id");

        imei = bundle.getString("imei");

        plateNo = bundle.getString("plate_no");

        position = bundle.getInt("position");

        dataDate = bundle.getString("data_date");

        // getDouble returns 0.0 for a missing key, which would centre the camera at 0,0 after the
        // track is drawn.
        lat = bundle.getDouble("lat");

        lng = bundle.getDouble("lng");

        /**
         * Enable the map UI settings
         */

        map.getUiSettings().setCompassEnabled(true);

        map.getUiSettings().setZoomControlsEnabled(true);

        map.getUiSettings().setZoomGesturesEnabled(true);

        map.getUiSettings().setMapToolbarEnabled(true);

        map.getUiSettings().setMyLocationButtonEnabled(true);

        /**
         * Clear all points
         */

        map.clear();

        // Must be assigned before showHistory, which iterates it; the cast expects the sender to
        // have put an ArrayList of HistoryDataMap under "data".
        trackingData = (ArrayList<HistoryDataMap>) intent.getSerializableExtra("data");

        showHistory();
    }

    /**
     * Redraws everything from trackingData: a marker and markerData entry per record, then one
     * polyline through all points in list order, then a zoom to 12 and a pan to the intent's
     * coordinates.
     */
    protected void showHistory() {

        // Clearing first removes old markers, so markerData, recreated next, holds only markers
        // currently on the map.
        map.clear();

        markerData = new HashMap<>();

        PolylineOptions options = new PolylineOptions();

        Marker c = null;

        List<LatLng> latlngData = new ArrayList<>();

        int gpsData_id;

        Double lat = null;

        Double lng = null;

        String gpsType = "";

        LatLng latlng;

        String gpsValid = "";

        int heading = 0;

        int ignition = 0;

        for (int i = 0; i < trackingData.size(); i++) {

            gpsData_id = trackingData.get(i).getGpsdata_id();

            String cur_gpsTime = trackingData.get(i).getData_date();

            // The speed value is passed to getMarkerIconId as its ignition argument, so any
            // positive speed on a state "1" record selects a green icon.
            ignition = trackingData.get(i).getSpeed();

            gpsType = trackingData.get(i).getState();

            heading = trackingData.get(i).getHeading();

            gpsValid = trackingData.get(i).getGps_status();

            lat = (double) trackingData.get(i).getLat();

            lng = (double) trackingData.get(i).getLng();

            // The engine voltage goes in as the threshold and the external power value as the
            // compared voltage, so acc_on appears when external power is below engine voltage.
            int icon_id = getMarkerIconId(gpsType,
                    ignition,
                    heading,
                    gpsValid,
                    trackingData.get(i).getEngine_volt(),
                    trackingData.get(i).getExt_power());

            /**
             * Add marker
             */

            latlng = new LatLng(lat, lng);

            String position_str = "position: " + lat + "," + lng;

            Log.d("icon",
                    "icon-id=" + icon_id);

            // The resolved drawable is expected to be a BitmapDrawable; it is scaled to a fixed 60
            // by 60 pixels without filtering, so every marker has the same size.
            Bitmap b = ((BitmapDrawable)getResources().getDrawable(icon_id)).getBitmap();

            Bitmap marker_bitmap = Bitmap.createScaledBitmap(b,60,60,false);

            c = map.addMarker(new MarkerOptions()
                    .position(latlng)
                    .title(position_str)
                    .icon(BitmapDescriptorFactory.fromBitmap(marker_bitmap)));

            markerData.put(c, trackingData.get(i));

            /**
             * Add polyline points
             */

            latlngData.add(latlng);

            /**
             * Set on click action
             */

            map.setOnMarkerClickListener((Marker marker) -> {

                return onMarkerClick(marker);

            });

            // When several records share the requested id, each match replaces selectedInfo and
            // the last one is left open; when none match, no window opens.
            if (gpsData_id == this.gpsDataId) {

                /**
                 * Select Current Marker
                 */

                HistoryDataMap s = markerData.get(c);

                this.selectedInfo = new MarkerInfoAdapter(c,
                        s);

                map.setInfoWindowAdapter(selectedInfo);

                /**
                 * Select marker
                 */

                c.showInfoWindow();

            }

        }

        /**
         * Add poly line
         */

        options.addAll(latlngData);

        /**
         * Polyline properties
         */

        options.width(20).zIndex(5);

        /**
         * Polyline color
         */

        options.color(Color.rgb(0,
                0,
                250));

        // Added after the loop so a single line connects every record's point in list order, drawn
        // 20 pixels wide in blue.
        map.addPolyline(options);

        float scaleSize = 12.0f;

        // The zoom is applied instantly and the pan below is animated, so the final view is zoom
        // 12 centred on the intent's coordinates.
        map.moveCamera(CameraUpdateFactory.zoomTo(scaleSize));

        /**
         * Center on the position passed in the intent
         */

        latlng = new LatLng(this.lat,this.lng);

        map.animateCamera(CameraUpdateFactory.newLatLng(latlng));

    }

    /**
     * The map arrives later through onMapReady, and until then this.map is null; the button here
     * opens the map type dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.history_maps_activity_layout);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.history_tracking_map);

        mapFragment.getMapAsync(this);

        Button mapCd = findViewById(R.id.history_cdModeButton);

        mapCd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                /**
                 * Display map type
                 */

                showMapTypeDialog();
            }
        });
    }

    /**
     * Only forwards to the superclass, so no state of this screen is saved here.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState,
                                    PersistableBundle outPersistentState) {
        super.onSaveInstanceState(savedInstanceState, outPersistentState);
    }

}
