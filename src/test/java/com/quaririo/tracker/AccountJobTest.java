/*
 * Runs a signed-in user's tasks from MainActivity against the stub tracking server under
 * Robolectric: the notification list and its reload on push, the tracking menu item, a token
 * refresh, the speed alert checkbox and logout. Before each test the shared server is started if
 * needed, a demo session is stored, and MainActivity is taken through create, start and resume, so
 * the tracking list is already in mainFrame. Menu clicks are followed by an idle of the main
 * looper so that fragment transactions commit, and server replies are awaited with waitFor.
 */
package com.quaririo.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.quaririo.tracker.share.MySession;
import com.quaririo.tracker.utility.RestClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Notifications, push, alert settings and logout of a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void signIn() throws Exception {
        AppTestSupport.server();
        AppTestSupport.signIn();
        // signIn ran first, so onCreate finds a username and shows TrackingFragment.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @Test
    public void notificationsListAndReloadOnPushEvenWhenEmptied() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_notification);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.menu_notification), main.getTitle().toString());
        RecyclerView list = main.findViewById(R.id.list);
        // The stub data is expected to hold three notifications for the demo user.
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 3);

        // The fragment's private list is emptied by reflection. The push below must then fill it
        // again from the server, so a count of 3 cannot come from the old rows.
        NotificationFragment fragment = (NotificationFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
        ((List<?>) ReflectionHelpers.getField(fragment, "messages")).clear();
        Bundle push = new Bundle();
        push.putString("from", "sender");
        push.putString("gcm.notification.body", "Engine on");
        // The service is created by Robolectric and onMessageReceived is called directly, with a
        // RemoteMessage built from a Bundle that carries a notification body.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 3);

        // Switching the stored user means the next reload asks for another account's messages, and
        // the test expects that reply to be empty.
        MySession session = new MySession(main);
        session.setUsername("fresh");
        session.setPassword("fresh1234");
        // Clearing the list alone would already make getItemCount return 0, so waiting for
        // onChanged proves the adapter was actually notified. The flag is a one-element array
        // because the anonymous class can only capture an effectively final local.
        boolean[] redrawn = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = true;
            }
        });
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        AppTestSupport.waitFor(() -> redrawn[0]);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void trackingMenuItemShowsTrackingList() {
        shadowOf(main).clickMenuItem(R.id.action_setting);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.action_tracking);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainFrame) instanceof TrackingFragment);
    }

    @Test
    public void refreshedTokenReachesServer() throws Exception {
        // The server check below has no waitFor, so this test needs the upload finished by the
        // time onNewToken returns.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-refreshed");
        assertEquals("token-refreshed", MainActivity.FCM_TOKEN);
        assertTrue(AppTestSupport.server().tokens("demo").contains("token-refreshed"));
    }

    @Test
    public void alertCheckboxChangeReachesServerAfterLeaving() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_setting);
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen is a framework PreferenceFragment, so it is found through
        // getFragmentManager, not the support manager.
        PreferenceFragment settings = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.mainFrame);
        CheckBoxPreference speed = (CheckBoxPreference) settings.findPreference("PREF_NOTIFICATION_SPEED");
        boolean before = speed.isChecked();
        // The checkbox must start from the server's value, where "1" means checked.
        assertEquals(login().getJSONObject("alert_option").getString("speed_over_alert").equals("1"), before);

        ListView items = settings.getView().findViewById(android.R.id.list);
        List<Runnable> saves = new ArrayList<>();
        // From here on, AsyncTask work is queued instead of run. The save can therefore only reach
        // the server after the activity is destroyed, which proves it outlives the screen.
        ShadowPausedAsyncTask.overrideExecutor(saves::add);
        // The preference's order is used as its row position in the ListView.
        items.performItemClick(null, speed.getOrder(), 0);
        assertEquals(!before, speed.isChecked());
        controller.pause().stop().destroy();
        saves.forEach(Runnable::run);
        // The server's value after the toggle: a checkbox that was checked before is now stored as
        // "0".
        String now = before ? "0" : "1";
        AppTestSupport.waitFor(() -> login().optJSONObject("alert_option").optString("speed_over_alert").equals(now));
    }

    /**
     * Posts the demo credentials to mobile-login and returns the reply, which carries the current
     * alert_option. A JSONException is rethrown unchecked so that the waitFor lambda, a
     * BooleanSupplier, can call this.
     */
    private JSONObject login() {
        try {
            JSONObject body = new JSONObject().put("username", "demo").put("password", "demo1234");
            return RestClient.post(main.getString(R.string.api_domain) + "/mobile-login", "demo", "demo1234", body);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void logoutRemovesTokenAndClearsSession() throws Exception {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-logout");
        assertTrue(AppTestSupport.server().tokens("demo").contains("token-logout"));
        shadowOf(main).clickMenuItem(R.id.action_logout);
        // getNextStartedActivity returns the intent that logout started, so this checks the login
        // screen without running it.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The session is read from default SharedPreferences under "username". waitFor allows the
        // clearing to finish after the click has returned.
        AppTestSupport.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(main).getString("username", "").isEmpty());
        assertFalse(AppTestSupport.server().tokens("demo").contains("token-logout"));
    }
}
