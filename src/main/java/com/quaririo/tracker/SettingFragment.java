/*
 * Shows the alert settings screen and sends each alert toggle to the server. Once its activity is
 * created, the outer fragment copies the stored login and password from the session into static
 * fields and swaps a nested preference fragment into the main frame. That preference fragment sets
 * each alert checkbox from the session's stored options and attaches change listeners. Each change
 * passes one or two server keys to SaveBackground, which runs SavePref off the main thread to POST
 * them. SavePref reads the static credentials, so a checkbox changed before onActivityCreated has
 * run sends the fields' initial values.
 */
package com.quaririo.tracker;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quaririo.tracker.share.MySession;
import com.quaririo.tracker.utility.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends Fragment {
    /**
     * Each key names both a checkbox in R.xml.preferences (for findPreference) and a stored option
     * in the session (for getAlertOption). A key missing from the XML makes findPreference return
     * null, so the setChecked call throws and the catch in onCreate skips every later checkbox.
     */
    static final String PREF_NOTIFICATION_ENGINE = "PREF_NOTIFICATION_ENGINE";
    static final String PREF_NOTIFICATION_STATION_IN = "PREF_NOTIFICATION_STATION_IN";
    static final String PREF_NOTIFICATION_STATION_OUT = "PREF_NOTIFICATION_STATION_OUT";
    static final String PREF_NOTIFICATION_INPUT1 = "PREF_NOTIFICATION_INPUT1";
    static final String PREF_NOTIFICATION_INPUT2 = "PREF_NOTIFICATION_INPUT2";
    static final String PREF_NOTIFICATION_ABNORMAL_GPS = "PREF_NOTIFICATION_ABNORMAL_GPS";
    static final String PREF_NOTIFICATION_POWER = "PREF_NOTIFICATION_POWER";
    static final String PREF_NOTIFICATION_SPEED = "PREF_NOTIFICATION_SPEED";
    static final String PREF_NOTIFICATION_GPS_ANTENNA_CONNECT = "PREF_NOTIFICATION_GPS_ANTENNA_CONNECT";
    static final String PREF_NOTIFICATION_GPS_ANTENNA_DISCONNECT = "PREF_NOTIFICATION_GPS_ANTENNA_DISCONNECT";

    private OnFragmentInteractionListener mListener;
    private MySession mMySession;
    /**
     * Static so the static nested preference fragment can read them; they are written in
     * onActivityCreated and read on background threads by SavePref.
     */
    static String _login = "";
    static String _pwd = "";

    public SettingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mMySession = new MySession(getContext());

        _login = mMySession.getUsername();
        _pwd = mMySession.getPassword();

        // Uses the platform fragment manager, not the androidx one, because PreferenceFragment is
        // a framework fragment. Each call puts a fresh preference fragment in place of whatever
        // mainFrame held.
        getActivity().getFragmentManager().beginTransaction()
                .replace(R.id.mainFrame, new MyPreferenceFragment())
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Clears views left in the container before inflating; inflating with attachToRoot false
        // lets the fragment framework add the view itself.
        container.removeAllViews();
        View v = inflater.inflate(R.layout.fragment_setting, container, false);
        return v;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface, otherwise attaching fails at
        // once with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Callback the host activity implements; onAttach checks this.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Static, so the system can recreate it through its no-argument constructor. It takes its
     * credentials from the outer class's static fields, not from an instance.
     */
    public static class MyPreferenceFragment extends PreferenceFragment {
        /**
         * Read while attached, as SavePref runs later on a background thread.
         */
        private String mEndpoint;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // The endpoint is the api_domain string resource with the fixed path appended, so a
            // domain D gives D/mobile/android/pref. It is computed here, while resources are
            // reachable.
            mEndpoint = getResources().getString(R.string.api_domain) + "/mobile/android/pref";
            MySession pMySession = new MySession(getActivity());
            // One try covers the whole setup, so the first failing checkbox leaves it and every
            // checkbox after it without a stored value or a listener.
            try {
                boolean abnormal_gps = pMySession.getAlertOption(PREF_NOTIFICATION_ABNORMAL_GPS);
                CheckBoxPreference abnormal_gps_check = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_ABNORMAL_GPS);
                abnormal_gps_check.setChecked(abnormal_gps);
                // Returning true lets the preference keep the new state. The cast to Boolean holds
                // because a CheckBoxPreference reports its new value as a Boolean.
                abnormal_gps_check.setOnPreferenceChangeListener(
                        (preference, newValue) -> {
                            SaveBackground("abnormal_gps_alert", (Boolean) newValue);
                            return true;
                        });
                boolean speed_over = pMySession.getAlertOption(PREF_NOTIFICATION_SPEED);
                CheckBoxPreference speed_over_check = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_SPEED);
                speed_over_check.setChecked(speed_over);
                speed_over_check.setOnPreferenceChangeListener(
                        (preference, newValue) -> {
                            SaveBackground("speed_over_alert", (Boolean) newValue);
                            return true;
                        });
                boolean engine_on = pMySession.getAlertOption(PREF_NOTIFICATION_ENGINE);
                CheckBoxPreference engine_check = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_ENGINE);
                engine_check.setChecked(engine_on);
                engine_check.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                // One checkbox controls two server keys, so each change starts two
                                // separate requests. Each result is only logged, so one key can be
                                // saved while the other fails.
                                SaveBackground("engine_on_alert", (Boolean) newValue);
                                SaveBackground("engine_off_alert", (Boolean) newValue);
                                return true;
                            }
                        });
                boolean station_in = pMySession.getAlertOption(PREF_NOTIFICATION_STATION_IN);
                CheckBoxPreference station_in_check = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_STATION_IN);
                station_in_check.setChecked(station_in);
                station_in_check.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                SaveBackground("station_in_alert", (Boolean) newValue);
                                return true;
                            }
                        });

                boolean station_out = pMySession.getAlertOption(PREF_NOTIFICATION_STATION_OUT);
                CheckBoxPreference station_out_check = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_STATION_OUT);
                station_out_check.setChecked(station_out);
                station_out_check.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                SaveBackground("station_out_alert", (Boolean) newValue);
                                return true;
                            }
                        });
                boolean input1 = pMySession.getAlertOption(PREF_NOTIFICATION_INPUT1);
                CheckBoxPreference input1_check = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_INPUT1);
                input1_check.setChecked(input1);
                input1_check.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                // Like the engine, power and input2 boxes, this toggle is split
                                // into an on key and an off key that are always set to the same
                                // value.
                                SaveBackground("input1_on_alert", (Boolean) newValue);
                                SaveBackground("input1_off_alert", (Boolean) newValue);
                                return true;
                            }
                        });
                boolean input2 = pMySession.getAlertOption(PREF_NOTIFICATION_INPUT2);
                CheckBoxPreference input2_check = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_INPUT2);
                input2_check.setChecked(input2);
                input2_check.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                SaveBackground("input2_on_alert", (Boolean) newValue);
                                SaveBackground("input2_off_alert", (Boolean) newValue);
                                return true;
                            }
                        });
                boolean power = pMySession.getAlertOption(PREF_NOTIFICATION_POWER);
                CheckBoxPreference power_check = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_POWER);
                power_check.setChecked(power);
                power_check.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                SaveBackground("power_on_alert", (Boolean) newValue);
                                SaveBackground("power_off_alert", (Boolean) newValue);
                                return true;
                            }
                        });
                boolean gps_antenna_connect = pMySession.getAlertOption(PREF_NOTIFICATION_GPS_ANTENNA_CONNECT);
                CheckBoxPreference gps_antenna_connect_check = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_GPS_ANTENNA_CONNECT);
                gps_antenna_connect_check.setChecked(gps_antenna_connect);
                gps_antenna_connect_check.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                // The antenna connect and disconnect alerts have separate
                                // checkboxes, so each sends a single key.
                                SaveBackground("gps_antenna_connect_alert", (Boolean) newValue);
                                return true;
                            }
                        });
                boolean gps_antenna_disconnect = pMySession.getAlertOption(PREF_NOTIFICATION_GPS_ANTENNA_DISCONNECT);
                CheckBoxPreference gps_antenna_disconnect_check = (CheckBoxPreference) findPreference(PREF_NOTIFICATION_GPS_ANTENNA_DISCONNECT);
                gps_antenna_disconnect_check.setChecked(gps_antenna_disconnect);
                gps_antenna_disconnect_check.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference, Object newValue) {
                                SaveBackground("gps_antenna_disconnect_alert", (Boolean) newValue);
                                return true;
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("MyPreferenceFragment", e.getMessage());
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = super.onCreateView(inflater, container, savedInstanceState);
            // Paints the preference list's root white. getColor(int) is the older Resources
            // overload, which takes no theme.
            root.setBackgroundColor(getResources().getColor(android.R.color.white));
            return root;
        }

        private void SaveBackground(final String key, final boolean val) {
            // The task returns null and has no onPostExecute, so the outcome never reaches the UI.
            // execute passes three null Void parameters that doInBackground ignores.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    SavePref(key, val);
                    return null;
                }
            }.execute(null, null, null);
        }

        /**
         * Runs on the background thread. It reads no resources, so it also saves after the
         * fragment has been detached.
         */
        private void SavePref(String key, boolean value) {
            try {
                JSONObject json = new JSONObject();
                json.put("login", _login);
                json.put("key", key);
                // The boolean goes out as the string "1" or "0". For example, checking the speed
                // box posts login, key "speed_over_alert" and value "1".
                json.put("value", value ? "1" : "0");
                // The stored login and password go both to RestClient.post and, for the login,
                // into the JSON body. If the response is null, the toString call throws and the
                // generic catch below handles it.
                JSONObject response = RestClient.post(mEndpoint, _login, _pwd, json);
                Log.d("SavePref", response.toString());

                // getInt throws JSONException when "code" is missing or not numeric. Only 1 counts
                // as success, and any other number is logged as a failure.
                int code = response.getInt("code");
                if (code == 1) {
                    Log.d("SavePref", "save ok");
                } else {
                    Log.d("SavePref", "save failed");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("SavePref", "save failed-->" + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("SavePref", "save failed-->" + e.getMessage());
            }
        }
    }
}
