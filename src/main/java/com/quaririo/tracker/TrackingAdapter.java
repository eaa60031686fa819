/*
 * Shows a list of vehicle tracking records in a RecyclerView, one row per TrackingData, and lets
 * the user narrow that list with a text query. The adapter keeps two lists: the full list passed
 * to the constructor and the list actually shown. Both start as the same object; getFilter's
 * results replace only the shown one, and onBindViewHolder and getItemCount read only the shown
 * one. Each bind fills the row's texts and works out the distance from the device location when
 * both positions are known. It then picks a state icon through BindImgState and IconHeading, and
 * wires row and menu clicks that start TrackingMapsActivity or swap in EngineCutFragment.
 */
package com.quaririo.tracker;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.quaririo.tracker.share.MySession;

import java.util.ArrayList;
import java.util.List;

public class TrackingAdapter extends RecyclerView.Adapter<TrackingAdapter.MyViewHolder>  implements Filterable {

    /**
     * Full, unfiltered record list; the filter always searches this one, so narrowing the list
     * never loses records.
     */
    private List<TrackingData> trackingDataList;
    Context mContext;
    /**
     * Records currently shown; positions given to onBindViewHolder and the holder's onClick index
     * into this list, and publishResults replaces it.
     */
    private List<TrackingData> trackingDataList_filter;
    private final OnItemClickListener listener;
    /**
     * Session settings; only get_enable_engine_cut is read, to decide whether a row's options
     * button works.
     */
    private MySession mySession;
    /**
     * Device location used for the distance column; while it is null the distance rows are hidden.
     */
    private Location myLocation;

    /**
     * Nothing is notified here, so rows already bound keep their old distance until they are bound
     * again.
     */
    public void setMyLocation(Location myLocation) {
        this.myLocation = myLocation;
    }

    /**
     * mContext must be an AppCompatActivity for the engine-cut menu item, since openEngineCut
     * casts it.
     */
    public TrackingAdapter(MySession _mySession, Context _mContext, List<TrackingData> _trackingDataList, OnItemClickListener _listener) {
        this.mContext = _mContext;
        this.trackingDataList = _trackingDataList;
        this.trackingDataList_filter = _trackingDataList;
        this.listener = _listener;
        this.mySession = _mySession;
        // Starts from MainActivity's static location as it is at construction time.
        myLocation = MainActivity.myLocation;
    }

    public interface OnItemClickListener {
        void onItemClick(TrackingData item);
    }

    /**
     * Holds the views of one tracking_list_row, so a recycled row is rebound without looking its
     * views up again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView tv_no, tv_plate_no, tv_data_date, tv_speed, tv_address, tv_my_location, tv_cal_dist;
        public TextView tv_fuel_left, tv_temp, tv_vehicle_location;
        public TextView tv_license_no, lbl_license_no, tv_license_name, lbl_license_name;
        public ImageView img_state, img_battery, img_driver_id_status;
        public RelativeLayout row_vehicle_location, row_my_location, row_cal_dist;
        public RelativeLayout layout_license_no, layout_license_name;
        public TextView buttonViewOption;

        public MyViewHolder(View view) {
            super(view);

            tv_no = view.findViewById(R.id.tv_no);
            tv_plate_no = view.findViewById(R.id.tv_plate_no);
            tv_data_date = view.findViewById(R.id.tv_data_date);
            tv_speed = view.findViewById(R.id.tv_speed);
            img_state = view.findViewById(R.id.img_state);
            img_battery = view.findViewById(R.id.img_battery);
            img_driver_id_status = view.findViewById(R.id.img_driver_id_status);
            tv_fuel_left = view.findViewById(R.id.tv_fuel);
            tv_temp = view.findViewById(R.id.tv_temp);
            layout_license_no = view.findViewById(R.id.row_license_no);
            lbl_license_no = view.findViewById(R.id.lbl_license);
            tv_license_no = view.findViewById(R.id.tv_license_no);
            row_vehicle_location = view.findViewById(R.id.row_vehicle_location);
            tv_vehicle_location = view.findViewById(R.id.tv_vehicle_location);
            row_my_location = view.findViewById(R.id.row_my_location);
            tv_my_location = view.findViewById(R.id.tv_my_location);
            row_cal_dist = view.findViewById(R.id.row_cal_dist);
            tv_cal_dist = view.findViewById(R.id.tv_cal_dist);


            layout_license_name = view.findViewById(R.id.row_license_name);
            lbl_license_name = view.findViewById(R.id.lbl_license_name);
            tv_license_name = view.findViewById(R.id.tv_license_name);

            tv_address = view.findViewById(R.id.tv_address);

            // itemView is the view passed to super, so this is the same lookup as the ones above.
            buttonViewOption = itemView.findViewById(R.id.textViewOptions);
        }

        @Override
        public void onClick(View v) {
            int position = getLayoutPosition(); // gets item position

            Log.d("MyViewHolder", "onClick item: " + position + "onClick imei: " + trackingDataList_filter.get(position));
        }

    }

    /**
     * The row is inflated with attachToRoot false because RecyclerView attaches it to the parent
     * itself.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate the item Layout
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tracking_list_row, parent, false);

        return new MyViewHolder(itemView); // pass the view to View Holder
    }

    /**
     * Views are recycled, so a setting made for one record stays on the view until a later bind
     * changes it. That is why the distance, license, battery and driver-ID branches below set
     * visibility in both cases.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        final TrackingData data = trackingDataList_filter.get(position);

        holder.tv_no.setText(String.valueOf(data.getNo()));
        holder.tv_plate_no.setText(data.getPlate_no());
        holder.tv_data_date.setText(data.getData_date());
        holder.tv_speed.setText(String.valueOf(data.getSpeed()));

        holder.tv_address.setText(data.getAddress());
        holder.tv_fuel_left.setText(data.getFuel_left());
        holder.tv_temp.setText(data.getTemp());

        //show distance
        Location l_veh_location = new Location("gps");
        // An empty latitude or longitude leaves that coordinate at 0.0, so the vehicle is drawn
        // as if it sat on the equator or the prime meridian, and no distance is shown. A value
        // that is not numeric throws NumberFormatException.
        if (!data.getLat().equals(""))
            l_veh_location.setLatitude(Double.parseDouble(data.getLat()));

        if (!data.getLng().equals(""))
            l_veh_location.setLongitude(Double.parseDouble(data.getLng()));

        // An empty coordinate prints here as 0.0, for example "0.0, 100.5".
        holder.tv_vehicle_location.setText(String.format("%s, %s", l_veh_location.getLatitude(), l_veh_location.getLongitude()));


        // A distance needs the device location and both vehicle coordinates.
        if (myLocation != null && !data.getLat().equals("") && !data.getLng().equals("")) {
            holder.tv_my_location.setText(String.format("%s, %s", myLocation.getLatitude(), myLocation.getLongitude()));

            // distanceTo gives metres as a float; 1534 m becomes 1.534 after the division and
            // prints as "1.534", with the default locale's decimal sign.
            float distance = myLocation.distanceTo(l_veh_location);
            distance /= 1000; // to Km
            holder.tv_cal_dist.setText(String.format("%.3f", distance));
            holder.row_my_location.setVisibility(View.VISIBLE);
            holder.row_cal_dist.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the rows' space, unlike GONE.
            holder.row_my_location.setVisibility(View.INVISIBLE);
            holder.row_cal_dist.setVisibility(View.INVISIBLE);
        }

        //license
        ViewGroup.LayoutParams paramTxt_no = holder.layout_license_no.getLayoutParams();
        ViewGroup.LayoutParams paramTxt_name = holder.layout_license_name.getLayoutParams();

        // The license rows are hidden when track3 is empty or holds the literal text "null";
        // otherwise track3 and track1 are shown.
        if (data.getTrack3().equals("") || data.getTrack3().equals("null")) {
            holder.layout_license_no.setVisibility(View.INVISIBLE);
            holder.layout_license_name.setVisibility(View.INVISIBLE);

            //change text box height to zero
            if (paramTxt_no != null)
                paramTxt_no.height = 0;

            if (paramTxt_name != null)
                paramTxt_name.height = 0;

        } else {

            holder.layout_license_no.setVisibility(View.VISIBLE);
            holder.layout_license_name.setVisibility(View.VISIBLE);

            holder.tv_license_no.setText(data.getTrack3());
            holder.tv_license_name.setText(data.getTrack1());

            // Restores the 60-pixel height that a recycled row may have had set to 0.
            if (paramTxt_no != null)
                paramTxt_no.height = 60;

            if (paramTxt_name != null)
                paramTxt_name.height = 60;

        }

        // power_status "1" hides the battery icon; any other value, including "", shows it.
        if (data.getPower_status().equals("1")) {
            holder.img_battery.setVisibility(View.GONE);
        } else
            holder.img_battery.setVisibility(View.VISIBLE);

        // The driver ID icon is shown only for dlt_synch "1". It is "on" when state is "1" and
        // track3 is longer than 10 characters, so 11 characters passes and 10 does not.
        if (data.getDlt_synch().equals("1")) {
            if (data.getState().equals("1") && data.getTrack3().length() > 10)
                holder.img_driver_id_status.setImageResource(R.drawable.ic_id_card_on);
            else
                holder.img_driver_id_status.setImageResource(R.drawable.ic_id_card_off);

            holder.img_driver_id_status.setVisibility(View.VISIBLE);
        } else
            holder.img_driver_id_status.setVisibility(View.INVISIBLE);

        //************ BindImgState *********//
        int imgResourceId = BindImgState(data.getIconPath(), data.getState(), data.getSpeed(), data.getHeading(), data.getGps_status(), data.getDiff_minute(),
                data.getEngine_volt(), data.getExt_power());

        // Warning icons, and default icons used when there is no iconPath, get an 80×80 pixel
        // centred box. Icons built from iconPath get 150×140 and are aligned to the start.
        LinearLayout.LayoutParams parms;
        if (imgResourceId == R.drawable.gpsv
                || imgResourceId == R.drawable.loss
                || data.getIconPath().length() == 0) {
            parms = new LinearLayout.LayoutParams(80, 80);
            holder.img_state.setScaleType(ImageView.ScaleType.FIT_CENTER);

        } else {
            parms = new LinearLayout.LayoutParams(150, 140);
            holder.img_state.setScaleType(ImageView.ScaleType.FIT_START);

        }
        holder.img_state.setLayoutParams(parms);
        holder.img_state.setImageResource(imgResourceId);

        // Tapping the row opens the map only when lat, lng and data_date are all non-empty.
        holder.itemView.setOnClickListener(v -> {
            if (!data.getLat().equals("") && !data.getLng().equals("")) {
                if (!data.getData_date().equals(""))
                    OpenMap(data.getImei(), Double.parseDouble(data.getLat()), Double.parseDouble(data.getLng()));
            }
        });

        // With engine cut enabled the options button opens a popup menu; otherwise the button is
        // hidden.
        if (mySession.get_enable_engine_cut()) {
            holder.buttonViewOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu is anchored to this row's options button.
                    PopupMenu popup = new PopupMenu(mContext, holder.buttonViewOption);
                    //inflating menu from xml resource
                    popup.inflate(R.menu.options_menu);
                    //adding click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            switch (item.getItemId()) {
                                case R.id.menu1:
                                    // Like the row click, a record with an empty lat or lng opens
                                    // no map.
                                    if (!data.getLat().equals("") && !data.getLng().equals(""))
                                        openMap(data.getImei(), Double.parseDouble(data.getLat()),
                                                Double.parseDouble(data.getLng()));
                                    break;
                                // Shows the engine-cut screen for this record's imei and plate
                                // number.
                                case R.id.menu3:
                                    openEngineCut(data.getImei(), data.getPlate_no());
                                    break;
                                default:
                                    break;
                            }
                            // Returning false reports the item as not consumed by this listener.
                            return false;
                        }
                    });
                    //displaying the popup
                    popup.show();
                }

                // Sends the same extras as OpenMap. FLAG_ACTIVITY_CLEAR_TOP reuses a
                // TrackingMapsActivity already on the back stack and closes the activities above
                // it.
                private void openMap(String imei, double lat, double lng) {

                    Intent intent = new Intent(mContext, TrackingMapsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("imei", imei);
                    intent.putExtra("lat", lat);
                    intent.putExtra("lng", lng);
                    mContext.startActivity(intent);
                }

                // Replaces whatever fragment is in mainFrame and adds the change to the back
                // stack, so Back returns to the list; the cast throws ClassCastException if
                // mContext is not an AppCompatActivity.
                private void openEngineCut(String imei, String plate_no) {

                    Bundle bundle = new Bundle();
                    bundle.putString("imei", imei);
                    bundle.putString("plate_no", plate_no);
                    FragmentTransaction fragmentTransaction = ((AppCompatActivity) mContext).getSupportFragmentManager()
                            .beginTransaction();
                    Fragment fragment = new EngineCutFragment();
                    fragment.setArguments(bundle);
                    fragmentTransaction.replace(R.id.mainFrame, fragment)
                            .addToBackStack(null)
                            .commit();
                }
            });
        } else
            holder.buttonViewOption.setVisibility(View.INVISIBLE);

    }

    /**
     * Used by the row click; sends imei, lat and lng as extras under those keys and logs the
     * chosen imei.
     */
    private void OpenMap(String imei, double lat, double lng) {
        Intent intent = new Intent(mContext, TrackingMapsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Log.d("TrackingAdapter", "select imei-->" + imei);
        intent.putExtra("imei", imei);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        mContext.startActivity(intent);

    }

    /**
     * Counts the shown list, so a filter changes the number of rows.
     */
    @Override
    public int getItemCount() {
        return trackingDataList_filter.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is made on each call; performFiltering runs off the UI thread and
        // publishResults runs on it.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<TrackingData> result;

                // An empty query restores the full list object itself, not a copy.
                if (charString.isEmpty()) {
                    result = trackingDataList;
                } else {
                    List<TrackingData> filteredList = new ArrayList<>();
                    for (TrackingData row : trackingDataList) {

                        // match on plate number (case-insensitive) or IMEI
                        if (row.getPlate_no().toLowerCase().contains(charString.toLowerCase())
                                || row.getImei().contains(charString)) {
                            filteredList.add(row);
                        }
                    }

                    // The filtered list is only handed on from the filter's worker thread;
                    // publishResults swaps it in on the UI thread.
                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence CharSequence, FilterResults filterResults) {
                // Replaces the shown list; notifyDataSetChanged rebinds every row, since no
                // per-item change is worked out.
                trackingDataList_filter = (ArrayList<TrackingData>) filterResults.values;
                notifyDataSetChanged();

                Log.d("countRow in adapter", "Total record=" + trackingDataList_filter.size());
            }
        };
    }

    /**
     * Chooses the state icon by priority: a gap over 30 minutes gives loss, then gps_status "V"
     * gives gpsv, and only after that the engine state decides. For example, diff_minute 31 with
     * speed 60 still gives loss. Names are resolved with getIdentifier, which returns 0 when no
     * drawable of that name exists.
     */
    private int BindImgState(String iconPath, String state, int speed, int heading, String gps_status, int diff_minute, double engine_volt, double ext_power) {
        int imgResourceId;

        //check timeout connection
        if (diff_minute > 30)
            imgResourceId = R.drawable.loss;
        else if (gps_status.equals("V"))
            imgResourceId = R.drawable.gpsv;
        else {
            // Without iconPath the generic icons are used; a moving vehicle gets green_ plus the
            // heading suffix, so heading 90 gives green_e, and any state other than "1" gives
            // red_park.
            if (iconPath.length() == 0) {
                if (state.equals("1")) {
                    if (speed > 0)
                        imgResourceId = mContext.getResources().getIdentifier("drawable/green_" + IconHeading(heading), null, mContext.getPackageName());
                    else if (engine_volt != -1) {
                        if (ext_power <= engine_volt)
                            imgResourceId = mContext.getResources().getIdentifier("drawable/acc_on", null, mContext.getPackageName());
                        else
                            imgResourceId = mContext.getResources().getIdentifier("drawable/yellow_n" , null, mContext.getPackageName());
                    } else
                        imgResourceId = mContext.getResources().getIdentifier("drawable/yellow_n", null, mContext.getPackageName());
                } else
                    imgResourceId = mContext.getResources().getIdentifier("drawable/red_park", null, mContext.getPackageName());
            } else {

                // With iconPath the name is built from it: "body" moving at heading 180 gives
                // body_run_s, stopped with state "1" gives body_acc_on or body_start, and any
                // other state gives body_stop.
                if (state.equals("1")) {
                    if (speed > 0)    //body_run_n.png
                        imgResourceId = mContext.getResources().getIdentifier("drawable/" + iconPath + "_run_" + IconHeading(heading), null, mContext.getPackageName());
                    else {
                        if (engine_volt != -1) {
                            if (ext_power <= engine_volt)
                                imgResourceId = mContext.getResources().getIdentifier("drawable/" + iconPath + "_acc_on", null, mContext.getPackageName());
                            else
                                imgResourceId = mContext.getResources().getIdentifier("drawable/" + iconPath + "_start", null, mContext.getPackageName());
                        } else
                            imgResourceId = mContext.getResources().getIdentifier("drawable/" + iconPath + "_start", null, mContext.getPackageName());
                    }
                } else
                    imgResourceId = mContext.getResources().getIdentifier("drawable/" + iconPath + "_stop", null, mContext.getPackageName());

            }
        }

        return imgResourceId;
    }

    /**
     * Maps a heading in degrees to a compass suffix, using 45-degree sectors centred on each
     * direction. The heading is an int, so the decimal bounds split at whole degrees: 22 gives
     * "n", 23 gives "en", 67 gives "en" and 68 gives "e". Every value from 0 to 360 gets a suffix;
     * any other value returns "".
     */
    private String IconHeading(int dir_heading) {
        String heading = "";

        if (dir_heading >= 22.6 && dir_heading <= 67.5) //EN
            heading = "en";
        else if (dir_heading >= 67.6 && dir_heading <= 112.5)   //E
            heading = "e";
        else if (dir_heading >= 112.6 && dir_heading <= 157.5)   //ES
            heading = "es";
        else if (dir_heading >= 157.6 && dir_heading <= 202.5)   //S
            heading = "s";
        else if (dir_heading >= 202.6 && dir_heading <= 247.5)   //WS
            heading = "ws";
        else if (dir_heading >= 247.6 && dir_heading <= 292.5)   //W
            heading = "w";
        else if (dir_heading >= 292.6 && dir_heading <= 337.5)   //WN
            heading = "wn";
        else if ((dir_heading >= 337.6 && dir_heading <= 360) || (dir_heading >= 0 && dir_heading <= 22.5)) //N
            heading = "n";


        return heading;
    }

}
