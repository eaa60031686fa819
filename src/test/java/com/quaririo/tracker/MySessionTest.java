/*
 * Tests MySession.setPreference, which copies a login's alert_option into the stored alert
 * options. KEYS[i] pairs with OPTIONS[i], so each index names one server key and its
 * PREF_NOTIFICATION_ option. stored() reads the ten options back as a string of '1' and '0' in
 * OPTIONS order.
 */
package com.quaririo.tracker;

import static org.junit.Assert.assertEquals;

import com.quaririo.tracker.share.MySession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MySession.setPreference: the login's alert_option keys and the stored alert options. */
@RunWith(RobolectricTestRunner.class)
public class MySessionTest {

    private static final String[] KEYS = {"abnormal_gps_alert", "speed_over_alert", "engine_on_alert",
            "station_in_alert", "station_out_alert", "input1_on_alert", "input2_on_alert", "power_on_alert",
            "gps_antenna_connect_alert", "gps_antenna_disconnect_alert"};
    private static final String[] OPTIONS = {"ABNORMAL_GPS", "SPEED", "ENGINE", "STATION_IN", "STATION_OUT",
            "INPUT1", "INPUT2", "POWER", "GPS_ANTENNA_CONNECT", "GPS_ANTENNA_DISCONNECT"};

    private final MySession session = new MySession(RuntimeEnvironment.getApplication());

    /** alert_option with every key at "0" but the one at index on (-1: none), leaving out index missing. */
    private static JSONObject alerts(int on, int missing) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < KEYS.length; i++) {
            if (i != missing) o.put(KEYS[i], i == on ? "1" : "0");
        }
        return o;
    }

    private String stored() {
        StringBuilder s = new StringBuilder();
        for (String option : OPTIONS) s.append(session.getAlertOption("PREF_NOTIFICATION_" + option) ? '1' : '0');
        return s.toString();
    }

    @Test
    public void eachKeyLandsOnItsOwnOption() throws Exception {
        for (int i = 0; i < KEYS.length; i++) {
            session.setPreference(alerts(i, -1));
            // The expected string puts one '1' at index i: for i = 2 it is "00" + "1" + "0000000",
            // which gives "0010000000". The key name is used as the failure message.
            assertEquals(KEYS[i], "0000000000".substring(0, i) + "1" + "0000000000".substring(i + 1), stored());
        }
    }

    @Test
    public void missingKeyLeavesOptionsUnchanged() throws Exception {
        session.setPreference(alerts(0, -1));
        // The second object lacks key 5, and the result is still "1000000000": index 0 stayed on
        // and index 3 did not turn on, so one missing key means the whole object is ignored.
        session.setPreference(alerts(3, 5));
        assertEquals("1000000000", stored());
    }
}
