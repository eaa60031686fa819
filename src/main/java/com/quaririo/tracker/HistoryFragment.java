/*
 * Shows a history query form with a device spinner, one date field and a start and end time field,
 * filled by default with today's date and 00:00 to 23:59. The date and time buttons open pickers
 * seeded from the current field text and write the chosen value back in the same format. While the
 * view is built, DeviceListTask fetches the user's devices in the background and fills the spinner
 * through SpinAdapter; choosing an entry stores its IMEI and plate number. The enquiry button
 * passes those two values and the field texts to HistoryListFragment, which replaces this form in
 * the main frame.
 */
package com.quaririo.tracker;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.quaririo.tracker.share.MySession;
import com.quaririo.tracker.utility.RestClient;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryFragment extends Fragment
{
    /**
     * Created in onCreate, which runs before onCreateView, so the username and password are
     * readable when the device list is requested.
     */
    MySession mMySession;

    Spinner sp_device;
    EditText et_date1;
    EditText et_time1;
    EditText et_time2;
    Button bt_date1;
    Button bt_time1;
    Button bt_time2;

    SpinAdapter spinAdapter;

    /**
     * Both stay empty strings until a spinner entry is selected, so an enquiry sent before the
     * device list arrives carries empty values.
     */
    String mSelectedIMEI = "";
    String mSelectedPlateNo = "";
    ArrayList<Device> devices;

    /**
     * Shared by both picker methods, which overwrite them each time a dialog opens; they hold the
     * values the dialog starts on.
     */
    private int mYear;
    private  int mMonth;
    private  int mDay;
    private int mHour;
    private  int mMinute;

    /**
     * Returns a HistoryFragment; the index argument is not put into the bundle.
     */
    public static HistoryFragment newInstance(int index)
    {
        HistoryFragment fragment = new HistoryFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mMySession = new MySession(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_history,
                container, false);

        sp_device = root.findViewById(R.id.sp_device);
        et_date1 = root.findViewById(R.id.et_date1);
        bt_date1 = root.findViewById(R.id.bt_date1);
        et_time1 = root.findViewById(R.id.et_time1);
        bt_time1 = root.findViewById(R.id.bt_time1);
        et_time2 = root.findViewById(R.id.et_time2);
        bt_time2 = root.findViewById(R.id.bt_time2);

        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, so one is added for display: the third month reads as 2
        // and is shown as 03.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Builds dd/MM/yyyy with zero padding, e.g. day 5 of month 3 gives 05/03/ followed by the
        // year; datePicker splits this same layout on "/".
        String s_date = String.format("%02d", day) + "/" + String.format("%02d", month) + "/" + year;
        // The default range spans the whole day, from 00:00 to 23:59.
        String s_time1 = String.format("%02d", 0) + ":" + String.format("%02d", 0);
        String s_time2 = String.format("%02d", 23) + ":" + String.format("%02d", 59);
        et_date1.setText(s_date);
        et_time1.setText(s_time1);
        et_time2.setText(s_time2);

        bt_date1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing the field's current text makes the dialog open on the date already shown
                // rather than on today.
                datePicker(et_date1, et_date1.getText().toString());
            }
        });

        bt_time1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker(et_time1, et_time1.getText().toString());
            }
        });
        bt_time2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker(et_time2, et_time2.getText().toString());
            }
        });


        // Get devices from API
        if(!mMySession.getUsername().equals("")) new DeviceListTask(mMySession.getUsername(), mMySession.getPassword()).execute();

        // Enquiry
        Button bt_enquiry = root.findViewById(R.id.bt_enquiry);
        // The click reads the fields at click time, so any picker changes made since the view was
        // built are used.
        bt_enquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String date1 = et_date1.getText().toString();
                // The end date is read from the same field as the start date, so the query covers
                // one day, between time1 and time2.
                String date2 = et_date1.getText().toString();
                String time1 = et_time1.getText().toString();
                String time2 = et_time2.getText().toString();

                Fragment fragment_history_list = HistoryListFragment.newInstance(mSelectedIMEI, mSelectedPlateNo, date1, time1, date2, time2);
                // The list fragment replaces this one in mainFrame under the tag
                // historyListFragment, and the back stack entry lets Back return to this form.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mainFrame,fragment_history_list, "historyListFragment")
                        .addToBackStack(null)
                        .commit();
            }
        });

        // Empties the container of any views it already holds before the new root is attached to
        // it.
        container.removeAllViews();

        return root;
    }

    /**
     * Text longer than five characters is parsed as dd/MM/yyyy: part 2 is the year, part 1 the
     * month minus one, part 0 the day, so "15/08/" plus a year sets month index 7. Shorter text
     * leaves the calendar at now; a part that is not a number makes Integer.valueOf throw
     * NumberFormatException.
     */
    private void datePicker(EditText et, String currentDate){
        // Get Current Date
        final Calendar calendar = Calendar.getInstance();

        if(currentDate.length() > 5 ){
            String[] date = currentDate.split("/");
            calendar.set(Integer.valueOf(date[2]), Integer.valueOf(date[1])-1, Integer.valueOf(date[0]));
        }

        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        // The dialog reports a zero-based month, so one is added back, matching
                        // the layout written in onCreateView.
                        String currentDateandTime = String.format("%02d", dayOfMonth) + "/" + String.format("%02d", (monthOfYear+1)) + "/" + year;
                        et.setText(currentDateandTime);


                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.show();

    }

    /**
     * Text longer than three characters is split on ":" into hour and minute, e.g. "23:59" gives
     * 23 and 59; calendar.set gets a zero year, month and day, but only HOUR_OF_DAY and MINUTE are
     * read back.
     */
    private void timePicker(EditText et, String currentTime){
        final Calendar calendar = Calendar.getInstance();

        if(currentTime.length() > 3 ){
            String[] time = currentTime.split(":");
            calendar.set(0,0,0, Integer.valueOf(time[0]), Integer.valueOf(time[1]));
        }

        mHour = calendar.get(Calendar.HOUR_OF_DAY);
        mMinute = calendar.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(),
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        // Each dialog's listener captures its own EditText, so both time fields
                        // can share these members and the value still goes to the field whose
                        // button was pressed.
                        mHour = hourOfDay;
                        mMinute = minute;

                        String s_time1 = String.format("%02d", mHour) + ":" + String.format("%02d", mMinute);
                        et.setText(s_time1);
                    }
                }, mHour, mMinute, true);
        timePickerDialog.show();
    }

    /**
     * Runs the REST call in doInBackground, off the main thread, and fills the spinner in
     * onPostExecute on the UI thread.
     */
    private class DeviceListTask extends AsyncTask<String, String, JSONObject>
    {
        /**
         * Built when the task is constructed; getResources needs the fragment attached, which
         * holds because the task is created in onCreateView.
         */
        private String mURL = getResources().getString(R.string.api_domain) + "/mobile/history-devices";
        private String mUsername;
        private String mPassword;

        DeviceListTask(String username, String password)
        {
            this.mUsername = username;
            this.mPassword = password;
        }

        @Override
        protected JSONObject doInBackground(String... strings)
        {
            ContentValues params = new ContentValues();
            // The username is sent both as the login parameter and, with the password, as
            // credentials passed to RestClient.get.
            params.put("login", mUsername);
            return RestClient.get(mURL, mUsername, mPassword, params);
        }

        @Override
        protected void onPostExecute(JSONObject result)
        {
            // A fragment left before the list came is no longer attached and has no context.
            if (!isAdded()) return;

            // A new list replaces any earlier one; if parsing fails partway, it keeps the devices
            // read before the failure, and it stays empty when the result has no devices array.
            devices = new ArrayList<>();

            try
            {
                JSONArray _devices = result.getJSONArray("devices");
                String imei, plate_no = "";
                for (int i = 0; i < _devices.length(); i++)
                {
                    JSONObject device = _devices.getJSONObject(i);
                    imei = device.getString("imei");
                    plate_no = device.getString("plate_no");

                    // Inserting at index i appends, because the list grows one entry per pass in
                    // order.
                    devices.add(i, new Device(imei, plate_no));
                }

            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }


            // The adapter is set even after a parsing error, so the spinner shows whatever devices
            // were read, possibly none.
            spinAdapter = new SpinAdapter(getContext(),android.R.layout.simple_spinner_dropdown_item, devices);
            spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp_device.setAdapter(spinAdapter);
            sp_device.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes the same list the adapter holds, so it maps straight to
                    // the chosen Device.
                    mSelectedIMEI = devices.get(position).get_imei();
                    mSelectedPlateNo = devices.get(position).get_plate_no();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }

    }

    /**
     * Draws each entry, in both the closed spinner and its drop-down, as a new black TextView with
     * the device's plate number; convertView is not reused.
     */
    public class SpinAdapter extends ArrayAdapter<Device>
    {
        private Context context;
        private ArrayList<Device> values = new ArrayList<>();

        public SpinAdapter(Context context, int textViewResourceId,
                              ArrayList<Device> values) {
            super(context, textViewResourceId, values);
            this.context = context;
            this.values = values;
        }

        public int getCount(){
            // A null list counts as zero entries instead of throwing.
            return (values==null) ? 0 : values.size();
        }

        public Device getItem(int position){
            return values.get(position);
        }

        public long getItemId(int position){
            // The row id is the position, as the list has no other key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView label = new TextView(context);
            label.setTextColor(Color.BLACK);
            // Show the plate number of the device at this position
            label.setText(values.get(position).get_plate_no());
            return label;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            TextView label = new TextView(context);
            label.setTextColor(Color.BLACK);
            label.setText(values.get(position).get_plate_no());

            return label;
        }
    }
    /**
     * Pairs the IMEI, which the enquiry sends, with the plate number the spinner displays.
     */
    public class Device {
        private String _imei;
        private String _plate_no;

        public Device(String imei, String plate_no) {
            _imei = imei;
            _plate_no = plate_no;
        }

        public String get_imei() {
            return _imei;
        }

        public void set_imei(String imei) {
            _imei = imei;
        }

        public String get_plate_no() {
            return _plate_no;
        }

        public void set_plate_no(String plate_no) {
            this._plate_no = plate_no;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set on every resume, so the title is restored when Back returns here from the history
        // list.
        getActivity().setTitle(R.string.menu_history);
    }


}
