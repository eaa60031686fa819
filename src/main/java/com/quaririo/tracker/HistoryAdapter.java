/*
 * Binds HistoryData items to history_list_row views in a RecyclerView and forwards row taps, with
 * the item and its position, to an optional listener. onBindViewHolder fills the number, date,
 * speed, fuel and temperature, picks the status icon through BindImgState, which calls IconHeading
 * for a moving vehicle, and shows or hides the battery, driver card and license rows from the
 * item's fields. The list is the caller's own object, held by reference, and clear and addAll
 * change it in place before refreshing every row.
 */
package com.quaririo.tracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.MyViewHolder> {

    String mPlate_no = "";
    /**
     * Used by BindImgState to look up status drawables by name in this app's package.
     */
    Context mContext;

    private OnItemClickListener listener;
    /**
     * The caller's list itself, not a copy, so clear and addAll also change the list the caller
     * holds, and changes made elsewhere need a notify call before rows reflect them.
     */
    private List<HistoryData> historyDataList;

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView tv_no, tv_data_date, tv_speed, tv_fuel, tv_temp;
        public TextView tv_license_no, tv_license_name;
        public TextView lbl_license_no, lbl_license_name;
        public RelativeLayout layout_license_no, layout_license_name;
        public ImageView img_state, img_battery, img_driver_id_status;

        public MyViewHolder(View view) {
            super(view);
            tv_no = view.findViewById(R.id.tv_no);
            tv_data_date = view.findViewById(R.id.tv_data_date);
            tv_speed = view.findViewById(R.id.tv_speed);
            tv_fuel = view.findViewById(R.id.tv_fuel);
            tv_temp = view.findViewById(R.id.tv_his_temp);
            img_state = view.findViewById(R.id.img_status);
            img_battery = view.findViewById(R.id.img_battery);
            img_driver_id_status = view.findViewById(R.id.img_driver_id_status);

            layout_license_no  = view.findViewById(R.id.row_license_no);
            lbl_license_no  = view.findViewById(R.id.lbl_license);
            tv_license_no = view.findViewById(R.id.tv_license_no);

            layout_license_name  = view.findViewById(R.id.row_license_name);
            lbl_license_name  = view.findViewById(R.id.lbl_license_name);
            tv_license_name = view.findViewById(R.id.tv_license_name);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so a listener set later through
            // setItemClickListener still receives the row under the finger. A row with no
            // position in the data, as just after a change, is ignored.
            int position = getBindingAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(historyDataList.get(position), position);
            }

        }
    }

    public interface OnItemClickListener {
        void onItemClick(HistoryData item, int position);
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The listener may be null; taps are then ignored until setItemClickListener supplies one.
     */
    public HistoryAdapter(Context context, List<HistoryData> historyDataList, OnItemClickListener listener) {
        this.mContext = context;
        this.historyDataList = historyDataList;
        this.listener = listener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_list_row, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        HistoryData hisData = historyDataList.get(position);
        holder.tv_no.setText(String.valueOf(hisData.getNo()));
        holder.tv_data_date.setText(hisData.getData_date());

        // Set on every bind, since a recycled holder still shows the icon of its previous item.
        int img_state = BindImgState (hisData.getState(), hisData.getSpeed(), hisData.getHeading(), hisData.getGps_status(), hisData.getEngine_volt(), hisData.getExt_power());
        holder.img_state.setImageResource(img_state);

        // Battery icon only when ext_power_status is exactly "0"; GONE removes its space
        // otherwise.
        if (hisData.getExt_power_status().equals("0"))
            holder.img_battery.setVisibility(View.VISIBLE);
        else
            holder.img_battery.setVisibility(View.GONE);

        // The card icon appears only for state "1" with a positive driver_id_status: 1 gives the
        // on icon, any other positive value, say 2, the off icon. INVISIBLE keeps the icon's space
        // in the row.
        if (hisData.getDriver_id_status() > 0 && hisData.getState().equals("1")) {
            if (hisData.getDriver_id_status() == 1)
                holder.img_driver_id_status.setImageResource(R.drawable.ic_id_card_on);
            else
                holder.img_driver_id_status.setImageResource(R.drawable.ic_id_card_off);

            holder.img_driver_id_status.setVisibility(View.VISIBLE);
        }
        else {
            holder.img_driver_id_status.setVisibility(View.INVISIBLE);
        }

        // Speed is an int, so it goes through String.valueOf; setText(int) would read it as a
        // string resource id.
        holder.tv_speed.setText(String.valueOf(hisData.getSpeed()));
        holder.tv_fuel.setText(hisData.getFuel_left());
        holder.tv_temp.setText(hisData.getTemp());

        // Both heights are set on every bind because holders are reused: a row collapsed to 0 for
        // one item must get back 60 pixels for the next.
        ViewGroup.LayoutParams params_rowLayoutLicense = holder.layout_license_no.getLayoutParams();
        ViewGroup.LayoutParams params_rowLayoutDriver = holder.layout_license_name.getLayoutParams();
        // Both an empty track3 and the literal text "null" count as no license, which hides and
        // collapses the two license rows.
        if (hisData.getTrack3().equals("") || hisData.getTrack3().equals("null"))
        {
            holder.layout_license_no.setVisibility(View.INVISIBLE);
            holder.layout_license_name.setVisibility(View.INVISIBLE);
            if(params_rowLayoutLicense != null) {
                params_rowLayoutLicense.height = 0;
            }

            if(params_rowLayoutDriver != null) {
                params_rowLayoutDriver.height = 0;
            }
        } else {
            holder.layout_license_no.setVisibility(View.VISIBLE);
            holder.layout_license_name.setVisibility(View.VISIBLE);
            holder.tv_license_no.setText(hisData.getTrack3());
            holder.tv_license_name.setText(hisData.getTrack1());
            if(params_rowLayoutLicense != null) {
                params_rowLayoutLicense.height = 60;
            }

            if(params_rowLayoutDriver != null) {
                params_rowLayoutDriver.height = 60;
            }
        }
    }

    @Override
    public int getItemCount() {
        return historyDataList.size();
    }

    public void clear() {
        historyDataList.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends to the current items; call clear first to replace them.
     */
    public void addAll(List<HistoryData> hisArrayList) {
        historyDataList.addAll(hisArrayList);
        notifyDataSetChanged();
    }

    /**
     * Returns a drawable id, checked in order: gps_status "V" gives gpsv whatever the state; state
     * "1" with speed above 0 gives "green_" plus the IconHeading suffix, e.g. heading 90 gives
     * green_e; state "1" at speed 0 gives yellow_n when engine_volt is -1 or ext_volt exceeds it,
     * e.g. 12.5 over 12.0, else acc_on; any other state gives red_park. getIdentifier returns 0
     * when no drawable has the name.
     */
    private int BindImgState (String state, int speed, int heading, String gps_status, double engine_volt, double ext_volt) {
        int resourceId = 0;
        String drawable_name = "";
        String rotation = "";

        if(gps_status.equals("V")) {
            resourceId = R.drawable.gpsv;
        }
        else {
            if (state.equals("1")) {
                if (speed > 0) { // 1 = กำลังวิ่ง
                    rotation = IconHeading(heading);
                    drawable_name = "green_" + rotation;
                    resourceId = mContext.getResources().getIdentifier("drawable/" + drawable_name, null, mContext.getPackageName());
                }
                else {  //2 = ติดเครื่องจอด
                    if (engine_volt == -1 || ext_volt > engine_volt)
                        drawable_name = "yellow_n";
                    else
                        drawable_name = "acc_on";
                    resourceId = mContext.getResources().getIdentifier("drawable/" + drawable_name, null, mContext.getPackageName());
                }
            }
            else {
                drawable_name = "red_park";
                resourceId = mContext.getResources().getIdentifier("drawable/" + drawable_name, null, mContext.getPackageName());
            }
        }
        return resourceId;
    }

    /**
     * The int heading is compared against decimal bounds, so each band covers whole degrees: 23 to
     * 67 gives en, 68 to 112 e, 113 to 157 es, 158 to 202 s, 203 to 247 ws, 248 to 292 w, 293 to
     * 337 wn, and 338 to 360 or 0 to 22 n. Values below 0 or above 360 give the empty string.
     */
    private String IconHeading(int heading) {
        String strHeading = "n";
        if (heading >= 22.6 && heading <= 67.5) {
            strHeading = "en";   //northeast
        }
        else if (heading >= 67.6 && heading <= 112.5) {
            strHeading = "e";
        }
        else if (heading >= 112.6 && heading <= 157.5) {
            strHeading = "es";
        }
        else if (heading >= 157.6 && heading <= 202.5) {
            strHeading = "s";
        }
        else if (heading >= 202.6 && heading <= 247.5) {
            strHeading = "ws";
        }
        else if (heading >= 247.6 && heading <= 292.5) {
            strHeading = "w";
        }
        else if (heading >= 292.6 && heading <= 337.5) {
            strHeading = "wn";
        }
        else if ((heading >= 337.6 && heading <= 360) || (heading >= 0 && heading <= 22.5)) {
            strHeading = "n";
        }
        else {
            strHeading = "";
        }
        return strHeading;
    }

}
