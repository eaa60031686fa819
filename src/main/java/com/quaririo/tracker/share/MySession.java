/*
 * Keeps the app's login credentials, feature switches and alert settings in the default shared
 * preferences. Every write goes through one editor created in the constructor and is committed
 * after the change. Alert flags arrive from the server as a JSON object and become ten booleans,
 * which getAlertOption reads back by key. getUsername also acts as a login check, because an empty
 * stored name starts the login screen. logout sends the stored credentials and the push token to
 * the server in a background task, and wipes every preference only when the server answers with
 * code 1.
 */
package com.quaririo.tracker.share;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quaririo.tracker.LoginActivity;
import com.quaririo.tracker.MainActivity;
import com.quaririo.tracker.R;
import com.quaririo.tracker.utility.RestClient;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MySession {
    private static final String TAG = "MySession";
    /**
     * Preference keys for the alert switches: setPreference writes them, and callers pass them to
     * getAlertOption.
     */
    static final String PREF_NOTIFICATION_ABNORMAL_GPS = "PREF_NOTIFICATION_ABNORMAL_GPS";
    static final String PREF_NOTIFICATION_SPEED = "PREF_NOTIFICATION_SPEED";
    static final String PREF_NOTIFICATION_ENGINE = "PREF_NOTIFICATION_ENGINE";
    static final String PREF_NOTIFICATION_STATION_IN = "PREF_NOTIFICATION_STATION_IN";
    static final String PREF_NOTIFICATION_STATION_OUT = "PREF_NOTIFICATION_STATION_OUT";
    static final String PREF_NOTIFICATION_INPUT1 = "PREF_NOTIFICATION_INPUT1";
    static final String PREF_NOTIFICATION_INPUT2 = "PREF_NOTIFICATION_INPUT2";
    static final String PREF_NOTIFICATION_POWER = "PREF_NOTIFICATION_POWER";
    static final String PREF_NOTIFICATION_GPS_ANTENNA_CONNECT = "PREF_NOTIFICATION_GPS_ANTENNA_CONNECT";
    static final String PREF_NOTIFICATION_GPS_ANTENNA_DISCONNECT = "PREF_NOTIFICATION_GPS_ANTENNA_DISCONNECT";

    private SharedPreferences mPrefs;
    /**
     * One editor is shared by every setter and by TokenRemoveTask, and each change is followed by
     * commit, which writes synchronously before returning.
     */
    private SharedPreferences.Editor mEditor;
    private Context mContext;

    public MySession(Context con) {
        this.mContext = con;
        this.mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        this.mEditor = mPrefs.edit();
    }

    /**
     * Writes every stored preference to the debug log, one key per line.
     */
    public void print_all() {
        Map<String, ?> keys = mPrefs.getAll();

        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            Log.d("PREF", entry.getKey() + ": " + entry.getValue().toString());
        }
    }

    public void set_enable_engine_cut(boolean enable) {
        mEditor.putBoolean("enable_engine_cut", enable);
        mEditor.commit();
    }

    public boolean get_enable_engine_cut() {
        // Defaults to false while the key has never been written, so engine cut stays off until it
        // is set.
        return mPrefs.getBoolean("enable_engine_cut", false);
    }

    public void setPassengerEnabled(boolean enable) {
        mEditor.putBoolean("enable_passenger", enable);
        mEditor.commit();
    }

    public void setAttendanceEnabled(boolean enable) {
        mEditor.putBoolean("enable_attendance", enable);
        mEditor.commit();
    }

    public void setUsername(String newusername) {
        mEditor.putString("username", newusername);
        mEditor.commit();
    }

    public String getUsername() {
        // An empty stored name also launches the login screen. NEW_TASK lets a non-activity
        // context start it, and CLEAR_TOP drops activities above an existing login instance. The
        // empty string is still returned, so callers must handle it.
        String username = mPrefs.getString("username", "");
        if (username.equals("")) {
            Intent intent = new Intent(mContext, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
        return username;
    }

    public boolean getAlertOption(String key_name) {
        // Any key not written by setPreference reads as false.
        return mPrefs.getBoolean(key_name, false);
    }

    public void setPreference(JSONObject jsonObject) {
        try {
            // A field is stored as true only when its string value is exactly "1": "1" gives true,
            // while "0" or "yes" give false. A missing field throws, which skips the commit below.
            // Any puts made before that field stay pending in the shared editor until the next
            // commit by any setter.
            mEditor.putBoolean(PREF_NOTIFICATION_ABNORMAL_GPS, jsonObject.getString("abnormal_gps_alert").equals("1"));
            mEditor.putBoolean(PREF_NOTIFICATION_SPEED, jsonObject.getString("speed_over_alert").equals("1"));
            mEditor.putBoolean(PREF_NOTIFICATION_ENGINE, jsonObject.getString("engine_on_alert").equals("1"));
            mEditor.putBoolean(PREF_NOTIFICATION_STATION_IN, jsonObject.getString("station_in_alert").equals("1"));
            mEditor.putBoolean(PREF_NOTIFICATION_STATION_OUT, jsonObject.getString("station_out_alert").equals("1"));
            mEditor.putBoolean(PREF_NOTIFICATION_INPUT1, jsonObject.getString("input1_on_alert").equals("1"));
            mEditor.putBoolean(PREF_NOTIFICATION_INPUT2, jsonObject.getString("input2_on_alert").equals("1"));
            mEditor.putBoolean(PREF_NOTIFICATION_POWER, jsonObject.getString("power_on_alert").equals("1"));
            mEditor.putBoolean(PREF_NOTIFICATION_GPS_ANTENNA_CONNECT, jsonObject.getString("gps_antenna_connect_alert").equals("1"));
            mEditor.putBoolean(PREF_NOTIFICATION_GPS_ANTENNA_DISCONNECT, jsonObject.getString("gps_antenna_disconnect_alert").equals("1"));

            mEditor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "setPreference error-->" + e.getMessage());
        }

    }

    public void setPassword(String newpassword) {
        mEditor.putString("password", newpassword);
        mEditor.commit();
    }

    public String getPassword() {
        return mPrefs.getString("password", "");
    }

    public void logout() {
        // Runs asynchronously, so local data still exists when this returns. If no name is stored,
        // getUsername here also opens the login screen.
        new TokenRemoveTask(this.getUsername(), this.getPassword()).execute();
    }

    /**
     * Non-static inner class, so it can reach the owning session's mContext and mEditor.
     */
    public class TokenRemoveTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Built once, when the task is constructed, from the api_domain resource plus a fixed
         * path.
         */
        private String mURL = mContext.getResources().getString(R.string.api_domain) + "/mobile/android/token-remove";
        private String mUsername;
        private String mPassword;

        TokenRemoveTask(String _username, String _password) {
            mUsername = _username;
            mPassword = _password;
            Log.d("Token_remove", mURL);
        }


        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("login", mUsername);
                // The push token tells the server which device registration to drop.
                jsonObject.put("reg_id", MainActivity.FCM_TOKEN);

                // The response carries code 0 when the HTTP call or the network fails, so those
                // cases return false below.
                JSONObject json = RestClient.post(mURL, mUsername, mPassword, jsonObject);

                Log.d("Token_remove", json.toString());

                // A response without a "code" field throws here and is caught below as a failure.
                if (json.getInt("code") == 1) {
                    return true;
                } else {
                    return false;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("Token_remove", e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread after doInBackground. It clears every preference, including
            // credentials and alert settings, but only once the server has confirmed the removal.
            if (success) {
                mEditor.clear();
                mEditor.commit();
            }
        }
    }
}
