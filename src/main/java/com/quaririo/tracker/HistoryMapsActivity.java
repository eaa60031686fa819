package com.quaririo.tracker;

import N0.h_2;
import N0.k_2;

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

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import model.GpsData;

public class HistoryMapsActivity extends FragmentActivity implements L0.e_2 {

    private L0.c_2 map;

    private double lat;

    private double lng;

    int gpsDataId = 0;

    private String imei;

    private String plateNo;

    private int position;

    private String dataDate;

    private static final CharSequence[] MAP_TYPE_NAMES =
            { "Road Map", "Satellite", "Terrain", "Hybrid" };

    private List trackingData;

    HashMap markerData;

    HistoryMapsActivity.MarkerInfoAdapter selectedInfo;

    /**
     * Resolves a marker position to an address in the background.
     */

    private class GeocodeTask extends AsyncTask<LatLng, Void, String> {

        Context context;

        N0.g_2 marker;

        HistoryMapsActivity.MarkerInfoAdapter info;

        public GeocodeTask (Context context,
                            HistoryMapsActivity.MarkerInfoAdapter adapter,
                            N0.g_2 marker) {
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

        @Override
        protected String doInBackground(LatLng... params) {
            return this.geocode(params);
        }

        @Override
        protected void onPostExecute(String address) {

            Log.d("onPostExecute", address);

            info.setExtraText(address);

            map.i(info);

            marker.d();
        }

    }

    class MarkerInfoAdapter implements L0.c_2.a_2 {

        GpsData info;

        N0.g_2 marker;

        View infoView;

        String extraText = "";

        public MarkerInfoAdapter (N0.g_2 marker,
                                  GpsData object) {

            info = object;

            this.marker = marker;

            infoView = getLayoutInflater().inflate(R.layout.history_info_row,
                    null);

            try {
                GeocodeTask task = new GeocodeTask(getApplicationContext(),
                        this,
                        this.marker);

                task.execute(marker.a());

            } catch (Exception ex) {

                Log.d("Geocoding Exception",
                        ex.getMessage());

            }

        }

        public void setExtraText(String text) {

            this.extraText = text;

        }

        @Override
        public View b(N0.g_2 marker) {

            return null;

        }

        @Override
        public View a(N0.g_2 marker) {

            /**
             * Fill in the info window fields
             */

            TextView plateText = (TextView) infoView.findViewById(R.id.position_window_plate_no);

            TextView imeiText = (TextView) infoView.findViewById(R.id.position_window_imei);

            TextView labelText = (TextView) infoView.findViewById(R.id.position_window_label);

            TextView locationText = (TextView) infoView.findViewById(R.id.position_window_location);

            TextView ioText = (TextView) infoView.findViewById(R.id.position_window_io);

            TextView timeText = (TextView) infoView.findViewById(R.id.position_window_time);

            TextView dateText = (TextView) infoView.findViewById(R.id.position_window_date);

            TextView addressText = (TextView) infoView.findViewById(R.id.position_window_address);

            TextView otherText1 = (TextView) infoView.findViewById(R.id.position_window_other1);

            TextView otherText2 = (TextView) infoView.findViewById(R.id.position_window_other2);

            imeiText.setText(": " + imei);

            plateText.setText(": " + plateNo);

            labelText.setText(": " + info.getLabel());

            locationText.setText(": " + info.getLat() + ", " + info.getLng());

            ioText.setText(": " + info.getIgnition());

            otherText1.setText(": " + info.getFirstDetail());

            otherText2.setText(": " + info.getSecondDetail());

            addressText.setText(this.extraText);

            return infoView;
        }

    };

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

            icon_id = 2131230938;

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

            icon_id = getResources().getIdentifier(location_name,
                    null,
                    getPackageName());
        }

        return icon_id;
    }

    private String getCompassDirection(int heading) {

        String direction = "";

        double set_heading = heading;

        /**
         * Compass (Heading Direction)
         */

        if ((set_heading >= 22.6) && (set_heading <= 67.5)) { // northeast

            direction = "en";

        } else if ((set_heading >= 67.6) && (set_heading <= 112.5)) { // east

            direction = "e";

        } else if ((set_heading >= 112.6) && (set_heading <= 157.5)) { // southest

            direction = "es";

        } else if ((set_heading >= 157.6) && (set_heading <= 202.5)) { // south

            direction = "s";

        } else if ((set_heading >= 202.6) && (set_heading <= 247.5)) { // southwest

            direction = "ws";

        } else if ((set_heading >= 247.6) && (set_heading <= 292.5)) { // west

            direction = "w";

        } else if ((set_heading >= 292.6) && (set_heading <= 337.5)) { // northwest

            direction = "wn";

        } else { // north

            direction = "n";

        }

        return direction;
    }

    private boolean onMarkerClick(final N0.g_2 marker) {

        GpsData s = (GpsData) markerData.get(marker);

        this.selectedInfo = new HistoryMapsActivity.MarkerInfoAdapter(marker,
                s);

        map.i(selectedInfo);

        marker.d();

        return false;
    }

    private void showMapTypeDialog() {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        builder.setTitle("Select Map Type");

        int map_type = map.e() - 1;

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

                                map.j(1);

                                break;

                            case 1:

                                /**
                                 * Satellite
                                 */

                                map.j(2);

                                break;

                            case 2:

                                /**
                                 * Terrain
                                 */

                                map.j(3);

                                break;

                            case 3:

                                /**
                                 * Hybrid
                                 */

                                map.j(4);

                                break;

                            default:

                                map.j(1);

                                break;
                        }

                        dialog.dismiss();
                    }
                });

        // Create the alert dialog using alert dialog builder
        android.app.AlertDialog dialog = builder.create();

        // Finally, display the alert dialog
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    /**
     * Called when the map is ready: reads the intent extras and shows the history.
     */

    @Override
    public void d(L0.c_2 googleMap) {

        this.map = googleMap;

        Intent intent = getIntent();

        Bundle bundle = intent.getExtras();

        gpsDataId = bundle.getInt("gpsdata_id");

        imei = bundle.getString("imei");

        plateNo = bundle.getString("plate_no");

        position = bundle.getInt("position");

        dataDate = bundle.getString("data_date");

        lat = bundle.getDouble("lat");

        lng = bundle.getDouble("lng");

        /**
         * Enable the map UI settings
         */

        map.g().a(true);

        map.g().d(true);

        map.g().e(true);

        map.g().b(true);

        map.g().c(true);

        /**
         * Clear all points
         */

        map.d();

        intent = getIntent();

        trackingData = new ArrayList<GpsData>();

        trackingData = (ArrayList<GpsData>) intent.getSerializableExtra("data");

        showHistory();
    }

    protected void showHistory() {

        map.d();

        markerData = new HashMap<>();

        k_2 options = new k_2();

        N0.g_2 c = null;

        List<LatLng> latlngData = new ArrayList();

        int gpsData_id;

        Double lat = null;

        Double lng = null;

        String gpsType = "";

        LatLng latlng;

        String gpsValid = "";

        int heading = 0;

        int ignition = 0;

        for (int i = 0; i < trackingData.size(); i++) {

            gpsData_id = ((GpsData) trackingData.get(i)).getGpsDataId();

            String cur_gpsTime = ((GpsData) trackingData.get(i)).getLabel();

            ignition = ((GpsData) trackingData.get(i)).getIgnition();

            gpsType = ((GpsData) trackingData.get(i)).getGpsType();

            heading = ((GpsData) trackingData.get(i)).getHeading();

            gpsValid = ((GpsData) trackingData.get(i)).getGpsValid();

            lat = ((GpsData) trackingData.get(i)).getLat();

            lng = ((GpsData) trackingData.get(i)).getLng();

            int icon_id = getMarkerIconId(gpsType,
                    ignition,
                    heading,
                    gpsValid,
                    ((GpsData) trackingData.get(i)).getAccThreshold(),
                    ((GpsData)trackingData.get(i)).getVoltage());

            /**
             * Add marker
             */

            latlng = new LatLng(lat, lng);

            String position_str = "position: " + lat + "," + lng;

            Log.d("icon",
                    "icon-id=" + icon_id);

            Bitmap b = ((BitmapDrawable)getResources().getDrawable(icon_id)).getBitmap();

            Bitmap marker_bitmap = Bitmap.createScaledBitmap(b,60,60,false);

            c = map.a(new h_2()
                    .y(latlng)
                    .z(position_str)
                    .u(N0.c_2.a(marker_bitmap)));

            markerData.put(c, ((GpsData) trackingData.get(i)));

            /**
             * Add polyline points
             */

            latlngData.add(latlng);

            /**
             * Set on click action
             */

            map.l((N0.g_2 marker) -> {

                return onMarkerClick(marker);

            });

            if (gpsData_id == this.gpsDataId) {

                /**
                 * Select Current Marker
                 */

                GpsData s = (GpsData) markerData.get(c);

                this.selectedInfo = new HistoryMapsActivity.MarkerInfoAdapter(c,
                        s);

                map.i(selectedInfo);

                /**
                 * Select marker
                 */

                c.d();

            }

        }

        /**
         * Add poly line
         */

        options.d(latlngData);

        /**
         * Polyline properties
         */

        options.x(20).y(5);

        /**
         * Polyline color
         */

        options.e(Color.rgb(0,
                0,
                250));

        map.b(options);

        float scaleSize = 12.0f;

        map.c(L0.b_2.c(scaleSize));

        /**
         * Center on the position passed in the intent
         */

        latlng = new LatLng(this.lat,this.lng);

        map.h(L0.b_2.a(latlng));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.history_maps_activity_layout);

        SupportMapFragment mapFragment = (SupportMapFragment) V().g0(R.id.history_tracking_map);

        mapFragment.getMapAsync(this);

        Button mapCd = (Button) findViewById(R.id.history_cdModeButton);

        mapCd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                /**
                 * Display map type
                 */

                showMapTypeDialog();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState,
                                    PersistableBundle outPersistentState) {
        super.onSaveInstanceState(savedInstanceState, outPersistentState);
    }

}
