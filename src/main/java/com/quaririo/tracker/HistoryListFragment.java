/*
 * Fetches a device's location history for a date and time range from a REST endpoint and shows it
 * as a list with summary totals. Tapping a row opens a map activity with the points around it.
 * Arguments from newInstance are read in onCreate. onCreateView builds the views, the adapter and
 * a data observer, then starts HistoryTask. The task stores the server reply in mJsonData, and
 * onPostExecute hands it to parseResult and notifies the adapter, which makes the observer copy
 * the totals onto the screen.
 */
package com.quaririo.tracker;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quaririo.tracker.share.MySession;
import com.quaririo.tracker.utility.RestClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryListFragment extends Fragment {

    /**
     * Keys read from each element of the "locations" array in parseResult; TAG_SPEED_LIMITED below
     * is declared with them but not read in the shown code.
     */
    private static final String TAG_GPSDATA_ID = "gpsdata_id";
    private static final String TAG_DATA_DATE = "data_date";
    private static final String TAG_STATE = "state";
    private static final String TAG_SPEED = "speed";
    private static final String TAG_HEADING = "heading";
    private static final String TAG_CAR_STATUS = "car_status";
    private static final String TAG_GPS_STATUS = "gps_status";
    private static final String TAG_EXT_POWER_STATUS = "ext_power_status";
    private static final String TAG_FUEL_LEFT = "fuel_left";
    private static final String TAG_LNG = "lng";
    private static final String TAG_LAT = "lat";
    private static final String TAG_TRACK3 = "track3";
    private static final String TAG_LOCATIONS = "locations";

    /**
     * Bundle keys written by newInstance and read back in onCreate, so both sides must use the
     * same constants.
     */
    private static final String ARG_IMEI = "imei";
    private static final String ARG_PLATE_NO = "plate_no";
    private static final String ARG_DATE1 = "date1";
    private static final String ARG_TIME1 = "time1";
    private static final String ARG_DATE2 = "date2";
    private static final String ARG_TIME2 = "time2";

    private static final String TAG_SPEED_LIMITED = "speed_limited";
    private MySession mMySession;
    /**
     * Created once per fragment and filled in place by parseResult, so the adapter built in
     * onCreateView keeps seeing its contents without being given a new list.
     */
    private List<HistoryData> historyDataList = new ArrayList<>();
    private TextView tv_run_duration;
    private TextView tv_start_duration;
    private TextView tv_fuel;
    private TextView tv_distance;
    private TextView tv_park_duration;
    private TextView tv_fuel_cost;
    private TextView tv_total;

    private RecyclerView recyclerView;
    private HistoryAdapter mAdapter;

    /**
     * Hands the reply from doInBackground to onPostExecute; AsyncTask runs onPostExecute after
     * doInBackground returns, so the write made on the worker thread is visible when the UI thread
     * reads it.
     */
    private JSONObject mJsonData;

    /**
     * Values as passed in and shown on screen; HistoryTask keeps its own same-named fields that
     * hold the reformatted dates.
     */
    private String mImei;
    private String mDate1;
    private String mDate2;
    private String mTime1;
    private String mTime2;
    private String mPlateNo;
    /**
     * Start empty so the summary views show nothing until a successful load sets them.
     */
    private String mRun_duration = "";
    private String mStart_duration = "";
    private String mFuel = "";
    private String mDistance = "";
    private String mPark_duration = "";
    private String mFuel_cost = "";

    private OnFragmentInteractionListener mListener;

    public HistoryListFragment() {
        // Required empty public constructor
    }

    /**
     * All six values go through the arguments Bundle rather than the constructor, so they are
     * restored when the system recreates the fragment from its arguments.
     */
    public static HistoryListFragment newInstance(String imei, String plate_no, String date1, String time1, String date2, String time2) {
        HistoryListFragment fragment = new HistoryListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_IMEI, imei);
        args.putString(ARG_PLATE_NO, plate_no);
        args.putString(ARG_DATE1, date1);
        args.putString(ARG_TIME1, time1);
        args.putString(ARG_DATE2, date2);
        args.putString(ARG_TIME2, time2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the fields stay null, and HistoryTask in onCreateView then receives
        // null dates.
        if (getArguments() != null) {
            mImei = getArguments().getString(ARG_IMEI);
            mPlateNo = getArguments().getString(ARG_PLATE_NO);
            mDate1 = getArguments().getString(ARG_DATE1);
            mTime1 = getArguments().getString(ARG_TIME1);
            mDate2 = getArguments().getString(ARG_DATE2);
            mTime2 = getArguments().getString(ARG_TIME2);
        }

        // The session supplies the username and password that onCreateView passes to HistoryTask.
        mMySession = new MySession(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Dates and times are shown exactly as received; only HistoryTask converts them for the
        // request.
        View rootView = inflater.inflate(R.layout.fragment_history_list, container, false);
        TextView tv_plate_no = rootView.findViewById(R.id.tv_plate_no);
        tv_plate_no.setText(mPlateNo);
        TextView tv_date1 = rootView.findViewById(R.id.tv_date1);
        TextView tv_date2 = rootView.findViewById(R.id.tv_date2);
        TextView tv_time1 = rootView.findViewById(R.id.tv_time1);
        TextView tv_time2 = rootView.findViewById(R.id.tv_time2);
        tv_date1.setText(mDate1);
        tv_time1.setText(mTime1);
        tv_date2.setText(mDate2);
        tv_time2.setText(mTime2);

        tv_run_duration = rootView.findViewById(R.id.tv_run_duration);
        tv_start_duration = rootView.findViewById(R.id.tv_start_duration);
        tv_fuel = rootView.findViewById(R.id.tv_fuel);
        tv_distance = rootView.findViewById(R.id.tv_distance);
        tv_park_duration = rootView.findViewById(R.id.tv_park_duration);
        tv_fuel_cost = rootView.findViewById(R.id.tv_fuel_cost);
        tv_total = rootView.findViewById(R.id.tv_total);

        recyclerView = rootView.findViewById(R.id.recyclerView);

        // The click callback takes the id, coordinates and date from the tapped item and passes
        // the adapter position so OpenMap can centre its trimmed window on that row.
        mAdapter = new HistoryAdapter(getActivity(), historyDataList, (obj, position) -> {
            int gpsdata_id = obj.getGpsdata_id();
            double lat = obj.getLat();
            double lng = obj.getLng();
            String data_date = obj.getData_date();
            OpenMap(gpsdata_id, position, mPlateNo, lat, lng, data_date);
        });

        recyclerView.setAdapter(mAdapter);
        // Only onChanged is overridden, so the totals and count refresh on notifyDataSetChanged,
        // as used in onPostExecute, and not on item-range notifications.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                tv_run_duration.setText(mRun_duration);
                tv_start_duration.setText(mStart_duration);
                tv_fuel.setText(mFuel);
                tv_distance.setText(mDistance);
                tv_park_duration.setText(mPark_duration);
                tv_fuel_cost.setText(mFuel_cost);
                // The resources are looked up when the observer fires; onPostExecute only
                // notifies while the fragment is attached.
                if (tv_total != null)
                    tv_total.setText(getResources().getString(R.string.tracking_total) + " " + mAdapter.getItemCount() + " " + getResources().getString(R.string.history_list_item));
            }
        });

        // This block also sets the layout manager, animator and divider before the list is shown.
        if (recyclerView != null) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(mAdapter);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        }

        // A new request starts every time the view is created, so recreating the view refetches
        // the history.
        HistoryTask task = new HistoryTask(mMySession.getUsername(), mMySession.getPassword(), mImei, mDate1, mDate2, mTime1, mTime2);
        task.execute();

        return rootView;
    }

    /**
     * Rebuilds the whole list as HistoryDataMap objects for the map screen, narrowing coordinates
     * to float and speed, heading, engine voltage and external power to short.
     */
    private void OpenMap(int gpsdata_id, int position, String plate_no, Double lat, Double lng, String data_date) {

        ArrayList<HistoryDataMap> dataMaps = new ArrayList<HistoryDataMap>();

        // Copies every row, including rows parseResult added with only a number, so list indexes
        // still match adapter positions.
        for (int i = 0; i < historyDataList.size(); i++) {
            HistoryData data = historyDataList.get(i);
            HistoryDataMap plot = new HistoryDataMap();
            plot.setGpsdata_id(data.getGpsdata_id());
            plot.setData_date(data.getData_date());
            plot.setLat((float) data.getLat());
            plot.setLng((float) data.getLng());
            plot.setState(data.getState());
            plot.setSpeed((short) data.getSpeed());
            plot.setHeading((short) data.getHeading());
            plot.setGps_status(data.getGps_status());
            plot.setCar_status(data.getCar_status());
            plot.setExt_power_status(data.getExt_power_status());

            plot.setEngine_volt((short) data.getEngine_volt());
            plot.setExt_power((short) data.getExt_power());

            dataMaps.add(plot);
        }

        // Large histories are trimmed around the selected position before passing them to the map
        if(dataMaps.size() > 1500){
            // The window keeps up to 750 points on each side of the tapped row so the map extras
            // stay bounded. With 2000 points and position 100, start is -650, so nothing is
            // removed from the front and the list is cut to 850 entries. Once start points are
            // gone from the front, the window ends at end - start.
            int start = position - 750;
            // With 3000 points and position 2900, start is 2150 and end is 3650. Removing 2150
            // from the front leaves 850, which is under the limit of 1500, so the tapped row ends
            // up at index 750. Whenever start is positive, the tapped row lands at index 750.
            int end = position + 750;
            for(int count = 0; count< start; count++)
                dataMaps.remove(0);
            while (dataMaps.size() > end - Math.max(start, 0))
                dataMaps.remove(dataMaps.size() - 1);
        }

        Log.d("openMap", "size: " + dataMaps.size());

        // Errors while building or starting the intent are only logged, and the tap then does
        // nothing visible.
        try {
            Intent intent = new Intent(getContext(), HistoryMapsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("imei", mImei);
            intent.putExtra("plate_no", plate_no);
            intent.putExtra("gpsdata_id", gpsdata_id);
            intent.putExtra("lat", lat);
            intent.putExtra("lng", lng);
            // The list is passed whole as an extra next to the tapped row's id and coordinates,
            // which the map screen can use to locate it.
            intent.putExtra("data", dataMaps);

            getContext().startActivity(intent);
        } catch (Exception e) {
            Log.d("openMap", String.valueOf(e.getMessage()));
        }

    }

    /**
     * Forwards a URI to the host through the listener set in onAttach and does nothing once
     * onDetach has cleared it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException rather than later.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a host it has left.
        mListener = null;
    }

    /**
     * Must be implemented by activities that host this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * As an inner class the task reads and writes the fragment's mJsonData, mAdapter and
     * historyDataList and checks isAdded before touching them.
     */
    public class HistoryTask extends AsyncTask<Void, Void, Integer> {

        /**
         * These fields shadow the fragment's own; the date fields here hold the request format,
         * not the displayed one.
         */
        private String mURL;
        private String mUsername;
        private String mPassword;
        private String mImei;
        private String mDate1;
        private String mDate2;
        private String mTime1;
        private String mTime2;


        HistoryTask(String username, String password, String imei, String sdate, String edate, String stime, String etime) {
            // Reads resources in the constructor, which runs on the UI thread in onCreateView
            // while the fragment is attached.
            mURL = getResources().getString(R.string.api_domain) + "/mobile/history";
            mUsername = username;
            mPassword = password;
            mImei = imei;

            // A date of eight or more characters is split on "/" and its three parts are written
            // in reverse order with dashes, so day/month/year becomes year-month-day. Shorter
            // strings are sent unchanged, and a long string without two slashes throws on the part
            // indexes.
            if (sdate.length() >= 8) {
                String[] s = sdate.split("/");
                mDate1 = String.format("%s-%s-%s", s[2], s[1], s[0]);
            } else mDate1 = sdate;
            if (edate.length() >= 8) {
                String[] s = edate.split("/");
                mDate2 = String.format("%s-%s-%s", s[2], s[1], s[0]);
            } else mDate2 = edate;
            // Times are sent as given.
            mTime1 = stime;
            mTime2 = etime;

        }

        @Override
        protected Integer doInBackground(Void... params) {

            // 1 means a reply with code 1 came and 0 means any failure. onPostExecute refills the
            // list and notifies the adapter only for a value above 0.
            int success = 0;
            try {
                ContentValues cv = new ContentValues();
                cv.put("imei", mImei);
                cv.put("sdate", mDate1);
                cv.put("edate", mDate2);
                cv.put("stime", mTime1);
                cv.put("etime", mTime2);

                Log.d("HistoryTask.url", mURL);
                Log.d("HistoryTask.params", cv.toString());
                Log.d("HistoryTask.user", mUsername);

                // Credentials come from the session and the range from the constructor; the reply
                // is expected to carry a "code" and, on failure, a "msg".
                JSONObject resp = RestClient.get(mURL, mUsername, mPassword, cv);
                Log.d("HistoryTask.resp", resp.toString());

                // Stored before the code is checked, so parseResult reads this same object when
                // the code is 1.
                mJsonData = resp;
                Thread.sleep(500);

                // A reply without "code" throws JSONException, leaving success at 0.
                if (resp.getInt("code") == 1) {
                    success = 1;
                } else {
                    Log.d("HistoryTask", resp.getString("msg"));
                }

            } catch (InterruptedException e) {
                // An interrupted pause returns 0, because success is only set after the pause.
                return success;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Integer success) {

            // A fragment left before the load ended is no longer attached, and its views are
            // not touched.
            if (!isAdded()) return;
            // A failed load leaves the list and totals as they were and does not notify the
            // adapter.
            if (success > 0) {
                try {
                    // A parse error is only printed; the list may then hold only the rows read
                    // before the error, and the adapter is still notified.
                    parseResult(mJsonData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mAdapter.notifyDataSetChanged();
                Log.d("postExecute", "Rest success: " + success);
            } else {
                Log.d("postExecute", "Rest Failed");
            }
        }
    }

    /**
     * Rebuilds the shared list from the reply, numbering rows from 1 in reply order, and sets the
     * six total strings that the observer shows.
     */
    private void parseResult(JSONObject resp) throws JSONException {

        // This runs in onPostExecute on the UI thread, as it changes the same list the adapter
        // holds, and the adapter is told right after.
        historyDataList.clear();

        // A null reply leaves the list empty and the totals from the previous load.
        if (resp != null) {

            // The totals are kept in fields, and the adapter observer copies them to the screen.
            mRun_duration = resp.getString("run_time");
            mStart_duration = resp.getString("start_time");
            mFuel = resp.getString("fuel_litre");
            mDistance = resp.getString("distance");
            mPark_duration = resp.getString("park_time");
            mFuel_cost = resp.getString("fuel_cost");

            // A missing "locations" array throws JSONException. The list has already been cleared,
            // and onPostExecute still notifies the adapter of it.
            JSONArray _list = resp.getJSONArray(TAG_LOCATIONS);

            for (int i = 0; i < _list.length(); i++) {

                JSONObject obj = _list.getJSONObject(i);
                HistoryData history = new HistoryData();
                // The row number is set before any checks, so even incomplete elements keep their
                // place and their number.
                history.setNo(i + 1);
                // An element without an id, or whose id is JSON null, is still listed with only
                // its number. The org.json null marker equals null, which is why equals(null)
                // detects it.
                if (!obj.has(TAG_GPSDATA_ID) || obj.get(TAG_GPSDATA_ID).equals(null)) {
                    historyDataList.add(history);
                    continue;
                }
                int gpsdata_id = obj.getInt(TAG_GPSDATA_ID);
                history.setGpsdata_id(gpsdata_id);
                // Likewise, a row without a date keeps only its number and id, and no coordinates
                // are read for it.
                if (!obj.has(TAG_DATA_DATE) || obj.get(TAG_DATA_DATE).equals(null)) {
                    historyDataList.add(history);
                    continue;
                }

                history.setData_date(obj.getString(TAG_DATA_DATE));

                // The remaining keys are optional and are read only when present; of these only
                // "fuel_left" is also checked for JSON null.
                if (obj.has(TAG_STATE))
                    history.setState(obj.getString(TAG_STATE));

                if (obj.has(TAG_SPEED))
                    history.setSpeed(obj.getInt(TAG_SPEED));

                if (obj.has(TAG_HEADING))
                    history.setHeading(obj.getInt(TAG_HEADING));

                if (obj.has(TAG_CAR_STATUS))
                    history.setCar_status(obj.getString(TAG_CAR_STATUS));

                if (obj.has(TAG_GPS_STATUS))
                    history.setGps_status(obj.getString(TAG_GPS_STATUS));

                if (obj.has(TAG_EXT_POWER_STATUS))
                    history.setExt_power_status(obj.getString(TAG_EXT_POWER_STATUS));

                if (obj.has(TAG_FUEL_LEFT) && !obj.get(TAG_FUEL_LEFT).equals(null))
                    history.setFuel_left(obj.getString(TAG_FUEL_LEFT));

                if (obj.has(TAG_LAT))
                    history.setLat(obj.getDouble(TAG_LAT));

                if (obj.has(TAG_LNG))
                    history.setLng(obj.getDouble(TAG_LNG));

                // "track3" is read as a string when present but is not copied into the map data in
                // OpenMap.
                if(obj.has(TAG_TRACK3)) {
                    history.setTrack3(obj.getString(TAG_TRACK3));
                }

                // Full rows are added at the end of the loop; the early continue paths add partial
                // rows at the same index.
                historyDataList.add(history);
            }
        }
    }
}
