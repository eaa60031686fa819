/*
 * Shows a list of tracked vehicles fetched from the tracking API and keeps it current while
 * visible. A TrackingTask sends the session's credentials and a keyword to the current-locations
 * endpoint off the main thread; back on it, parseResult rebuilds the trackingDataList that the
 * adapter displays. Fetches start on swipe-to-refresh, on every resume, and from a Handler loop
 * that onResume starts and onPause and onDestroy stop. A data observer on the adapter keeps the
 * vehicle total in step with each list change, and the search box filters the loaded rows locally.
 */
package com.quaririo.tracker;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quaririo.tracker.dummy.DummyContent;
import com.quaririo.tracker.share.MySession;
import com.quaririo.tracker.utility.RestClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingFragment extends Fragment {

    /**
     * Seconds between automatic fetches; 60 gives a 60 000 ms delay, and a negative value keeps
     * setAsyncState from starting the loop. Being static, it is shared by every instance.
     */
    private static int refresh_interval = 60;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView recyclerView;
    private TrackingAdapter mAdapter;
    /**
     * Owned by this fragment and handed to the adapter by reference, so parseResult must change
     * this same list rather than replace it.
     */
    private List<TrackingData> trackingDataList = new ArrayList<>();
    private MySession mMySession;
    private EditText et_search;
    /**
     * Sent as the kw argument of each request; the search box filters through the adapter and does
     * not change it.
     */
    private String mKeyword = "";
    private TextView tv_total ;

    /**
     * JSON keys read from each response record; records are parsed field by field, so a key
     * missing from a record simply leaves that field unset.
     */
    private static final String TAG_LIVETRACKING = "locations";
    private static final String TAG_IMEI = "imei";
    private static final String TAG_PLATE_NO = "plate_no";
    private static final String TAG_DATA_DATE = "data_date";
    private static final String TAG_ICON = "icon_path";
    private static final String TAG_STATE = "state";
    private static final String TAG_SPEED = "speed";
    private static final String TAG_HEADING = "heading";
    private static final String TAG_GPS_STATUS = "gps_status";
    private static final String TAG_DIFF_MINUTE = "diff_minute";
    private static final String TAG_FUEL_LEFT = "fuel_left";
    private static final String TAG_TEMP = "temperature";
    private static final String TAG_IN1 = "input1";
    private static final String TAG_IN2 = "input2";
    private static final String TAG_ADDRESS = "address";
    private static final String TAG_LAT = "lat";
    private static final String TAG_LNG = "lng";
    private static final String TAG_POWER_STATUS = "power_status";
    private static final String TAG_EXT_POWER = "ext_power";
    private static final String TAG_ENGINE_VOLT = "engine_volt";
    private static final String TAG_DLT_SYNCH = "dlt_synch";
    private static final String TAG_TRACK3 = "track3";
    private static final String TAG_TRACK1 = "track1";
    /**
     * Handler and Runnable of the periodic fetch loop, kept as fields so a later
     * setAsyncState(false) can remove the same Runnable.
     */
    Handler mHandler;
    Runnable mRunnable;

    public TrackingFragment() {
    }

    /**
     * Attaches an empty arguments bundle; the fragment reads nothing from it.
     */
    public static TrackingFragment newInstance() {
        TrackingFragment fragment = new TrackingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tracking_list, container, false);
        view.setBackgroundColor(Color.WHITE);
        // Source of the username and password sent with every fetch.
        mMySession = new MySession(getContext());
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        // A pull-down gesture starts a new fetch through refreshItems.
        mSwipeRefreshLayout.setOnRefreshListener(this::refreshItems);

        tv_total = view.findViewById(R.id.tv_total);

        recyclerView = view.findViewById(R.id.recyclerView);
        mAdapter = new TrackingAdapter(mMySession, getActivity(), trackingDataList, new TrackingAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(TrackingData item) {
                if (!item.getLat().equals("") && !item.getLng().equals("")){
                }
            }
        });
        // Fires on every notifyDataSetChanged, so the total line tracks the adapter's current item
        // count, read as tracking_total, the count, then tracking_vehicle_num.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (tv_total != null){
                    tv_total.setText(getResources().getString(R.string.tracking_total) + " " + mAdapter.getItemCount() + " " + getResources().getString(R.string.tracking_vehicle_num));
                }
            }
        });

        // Set the adapter
        if (recyclerView != null) {
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(mAdapter);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),DividerItemDecoration.VERTICAL));

        }

        et_search = view.findViewById(R.id.editTextversion);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filters the rows already loaded rather than sending a new request; the notify
                // call that follows also updates the total through the observer above.
                mAdapter.getFilter().filter(s.toString());
                mAdapter.notifyDataSetChanged();
            }
        });
        return view;
    }

    /**
     * Starts a fetch without waiting for it; the spinner is cleared right away here and again in
     * onPostExecute once the task ends.
     */
    public void refreshItems(){
        TrackingTask task = new TrackingTask(mMySession.getUsername(), mMySession.getPassword(),mKeyword);
        task.execute();
        onItemsLoadComplete();

    }

    void onItemsLoadComplete() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * One fetch of the current locations: doInBackground calls the API off the main thread, then
     * onPostExecute fills trackingDataList from the reply and tells the adapter. Each instance
     * runs once, so every refresh builds a new task.
     */
    public class TrackingTask extends AsyncTask<Void, Void, Integer> {
        private String mKeyword = "";
        /**
         * The reply, when its code is nonzero, which onPostExecute parses.
         */
        private JSONObject mReply;
        /**
         * Field defaults are read from string resources, so the task must be created while the
         * fragment is attached; the constructor then overwrites the username.
         */
        private String mURL = getResources().getString(R.string.api_domain) + "/mobile/current";
        private String mUsername = getResources().getString(R.string.api_user);
        private String mPassword;

        TrackingTask(String username, String password, String keyword) {
            mUsername = username;
            mPassword = password;
            mKeyword = keyword;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            JSONObject json;
            ContentValues args = new ContentValues();

            try {
                args.put("login", mUsername);
                args.put("kw", mKeyword);
                // The session login travels both as credentials and as the login argument, beside
                // the keyword.
                json = RestClient.get(mURL, mUsername, mPassword, args);

                Log.d("TrackingTask", String.valueOf(json));
                if (json != null) {
                    // A code of 0 marks an API-side failure whose message is only logged; any
                    // other code is treated as success.
                    int callresult = json.getInt("code");

                    if (callresult == 0) {
                        Log.d("doInBackground", json.getString("message"));
                    } else {
                        mReply = json;
                        // The returned count comes from the server's locations_count, not from the
                        // number of records parsed.
                        return json.getInt("locations_count");
                    }
                } else {
                    Log.d("doInBackground", "no response from api");
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached on a null response, an API failure or a JSONException, so onPostExecute sees
            // 0 and logs a failure.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer count_posts) {

            // Runs on the main thread, so the spinner, the list and the adapter can be touched here.
            mSwipeRefreshLayout.setRefreshing(false);

            // The fragment may have been detached while the request ran; the list is only rebuilt
            // and the adapter notified while it is still added, whatever the count.
            if (mReply != null && isAdded()) {
                try {
                    parseResult(mReply);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mAdapter.notifyDataSetChanged();
            }
            if (count_posts > 0) {
                Log.println(Log.DEBUG, "Tracking", "Rest success: " + count_posts);
            } else {
                Log.println(Log.DEBUG, "Tracking", "Rest failed");
            }
        }
    }

    /**
     * Rebuilds trackingDataList from the response's locations array, numbering rows from 1 in
     * response order. It returns at once if the fragment is detached, leaving the old rows in
     * place.
     */
    private void parseResult(JSONObject json) throws JSONException {
        if (!this.isAdded()) return;

        trackingDataList.clear();
        if(json != null) {
            // getting Array from Json Object
            JSONArray records = json.getJSONArray(TAG_LIVETRACKING);

            // looping through All Array
            for (int i = 0; i < records.length(); i++) {
                JSONObject c = records.getJSONObject(i);

                TrackingData r = new TrackingData();
                r.setNo(i + 1);

                if (c.has(TAG_IMEI)) {
                    r.setImei(c.getString(TAG_IMEI));
                }
                if (c.has(TAG_PLATE_NO)) {
                    r.setPlate_no(c.getString(TAG_PLATE_NO));
                }

                // org.json reports a JSON null as equal to null, so this test passes only for a
                // present, non-null date. A record without one is still listed, with only its
                // number, IMEI and plate set.
                if (c.has(TAG_DATA_DATE) && !c.get(TAG_DATA_DATE).equals(null)) {
                    // Value available
                    r.setData_date(c.getString(TAG_DATA_DATE));
                } else {
                    trackingDataList.add(r);
                    continue;
                }

                if (c.has(TAG_ICON)) {
                    r.setIconPath(c.getString(TAG_ICON));
                }
                if (c.has(TAG_STATE)) {
                    r.setState(c.getString(TAG_STATE));
                }
                if (c.has(TAG_SPEED)) {
                    // getInt and getDouble throw JSONException on values they cannot convert,
                    // which ends the whole parse; a JSON null heading or diff_minute is skipped.
                    r.setSpeed(c.getInt(TAG_SPEED));
                }
                if (c.has(TAG_HEADING) && !c.get(TAG_HEADING).equals(null)) {
                    r.setHeading(c.getInt(TAG_HEADING));
                }
                if (c.has(TAG_GPS_STATUS)) {
                    r.setGps_status(c.getString(TAG_GPS_STATUS));
                }
                if (c.has(TAG_POWER_STATUS)) {
                    r.setPower_status(c.getString(TAG_POWER_STATUS));
                }
                if (c.has(TAG_DIFF_MINUTE) && !c.get(TAG_DIFF_MINUTE).equals(null)) {
                    r.setDiff_minute(c.getInt(TAG_DIFF_MINUTE));
                }
                // These fields may come as JSON null, so null is checked as well as presence
                // before reading them as strings.
                if (c.has(TAG_FUEL_LEFT) && !c.get(TAG_FUEL_LEFT).equals(null)) {
                    r.setFuel_left(c.getString(TAG_FUEL_LEFT));
                }
                if (c.has(TAG_TEMP) && !c.get(TAG_TEMP).equals(null)) {
                    r.setTemp(c.getString(TAG_TEMP));
                }
                if (c.has(TAG_IN1)) {
                    r.setIn1(c.getString(TAG_IN1));
                }
                if (c.has(TAG_IN2)) {
                    r.setIn2(c.getString(TAG_IN2));
                }
                if (c.has(TAG_ADDRESS) && !c.get(TAG_ADDRESS).equals(null)) {
                    r.setAddress(c.getString(TAG_ADDRESS));
                }
                if (c.has(TAG_LAT) && !c.get(TAG_LAT).equals(null)) {
                    r.setLat(c.getString(TAG_LAT));
                }
                if (c.has(TAG_LNG) && !c.get(TAG_LNG).equals(null)) {
                    r.setLng(c.getString(TAG_LNG));
                }
                if (c.has(TAG_TRACK3) && !c.get(TAG_TRACK3).equals(null)) {
                    r.setTrack3(c.getString(TAG_TRACK3));
                }
                if (c.has(TAG_ENGINE_VOLT)) {
                    r.setEngine_volt(c.getDouble(TAG_ENGINE_VOLT));
                }
                if (c.has(TAG_EXT_POWER)) {
                    r.setExt_power(c.getDouble(TAG_EXT_POWER));
                }

                if (c.has(TAG_TRACK1) && !c.get(TAG_TRACK1).equals(null)) {
                    // Splits the raw track1 text into segments and joins them with single spaces.
                    char[] chars = c.getString(TAG_TRACK1).toCharArray();

                    StringBuilder list = new StringBuilder();
                    String result = "";

                    // '^' is skipped, '$' ends a segment; segments are joined with spaces
                    for (char item : chars) {
                        if (item != '^'){
                            list.append(item);
                        }
                        if (item == '$') {
                            // The stored segment drops its last character, the '$' appended just
                            // before; for example "^ABC$^DEF$" yields "ABC DEF".
                            result += (result.length() > 0 ? " " + list.substring(0, list.length()-1) : list.substring(0, list.length()-1));
                            list = new StringBuilder();
                        }
                    }
                    // Text after the last '$' is added as well, again minus its final character,
                    // so "ABC$XY?" gives "ABC XY".
                    if (list.length() > 0) {
                        result += (result.length() > 0 ? " " + list.substring(0, list.length()-1) : list.substring(0, list.length()-1));
                    }
                    r.setTrack1(result);
                }

                if (c.has(TAG_DLT_SYNCH)){
                    r.setDlt_synch(c.getString(TAG_DLT_SYNCH));
                }

                // Added only after every field is set, so a JSONException part-way leaves that
                // record out of the list.
                trackingDataList.add(r);
            }
        }
    }

    /**
     * Starts the automatic fetch loop when bEnabled is true and refresh_interval is not negative;
     * in every other case it removes any pending run.
     */
    private void setAsyncState(boolean bEnabled) {

        if (bEnabled) {  // ใส่รายการ async task
            if (refresh_interval > -1) {

                // A new Handler is made on each enable; because onPause always removes the
                // Runnable first, resuming does not pile up loops.
                mHandler = new Handler();
                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        TrackingTask task = new TrackingTask(mMySession.getUsername(), mMySession.getPassword(),mKeyword);
                        task.execute();

                        // The Runnable reposts itself after each fetch, so fetches continue every
                        // refresh_interval seconds until its callbacks are removed.
                        mHandler.postDelayed(this, refresh_interval * 1000);
                    }
                };
                // The first automatic fetch waits a full interval, since onResume already fetches
                // straight away.
                mHandler.postDelayed(mRunnable,refresh_interval * 1000);


            } else {
                if (mHandler != null) {
                    mHandler.removeCallbacks(mRunnable);
                }
            }
        } else {
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnListFragmentInteractionListener; attaching to any
        // other context throws a RuntimeException.
        if (!(context instanceof OnListFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    /**
     * Posts a single fetch to run 100 ms later on the main thread and clears the refresh spinner
     * when it runs.
     */
    private void LoadAndRefresh(){
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            TrackingTask task = new TrackingTask(mMySession.getUsername(), mMySession.getPassword(),mKeyword);
            task.execute();
            mSwipeRefreshLayout.setRefreshing(false);
        }, 100);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets the activity title on every return to the foreground.
        getActivity().setTitle(R.string.menu_tracking);

        // The loop is started before the immediate refresh, so the list loads now and again every
        // interval while resumed.
        setAsyncState(true);
        refreshItems();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setAsyncState(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the loop so no fetches are scheduled while the fragment is not visible.
        setAsyncState(false);
    }


    /**
     * Contract the host activity must meet for onAttach to succeed.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(DummyContent.DummyItem item);
    }
}
