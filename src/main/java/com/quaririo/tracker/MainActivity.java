/*
 * Sets up the app's single host screen. onCreate fills static fields with device facts (the push
 * token once its asynchronous fetch succeeds, the version name, ANDROID_ID, the model) and the
 * last GPS fix. Then, for a signed-in user on a fresh start, it puts the tracking list into
 * mainFrame. After that the options menu drives navigation: the four screen items each swap a new
 * fragment into mainFrame through showFragment, and logout clears the session and hands over to
 * LoginActivity. The fragment interaction callbacks do nothing.
 */
package com.quaririo.tracker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.FirebaseMessaging;
import com.quaririo.tracker.dummy.DummyContent;
import com.quaririo.tracker.share.MySession;

/**
 * The launcher: holds the mainFrame that every screen is swapped into, the device facts that the
 * token calls send, and the options menu that reaches each screen or logs out.
 */
public class MainActivity extends AppCompatActivity implements
        TrackingFragment.OnListFragmentInteractionListener,
        HistoryListFragment.OnFragmentInteractionListener,
        SettingFragment.OnFragmentInteractionListener,
        NotificationFragment.NotificationListener {

    /**
     * Stays empty until the token task succeeds, and a failed fetch leaves it empty. The tests
     * also read it after the messaging service's onNewToken.
     */
    public static String FCM_TOKEN = "";
    public static String appVersion = "";
    public static String deviceId = "";
    public static String deviceName = "";
    /**
     * Null unless fine location was granted at creation and the GPS provider already held a fix.
     * It is read once here and is not kept up to date.
     */
    public static Location myLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The listener runs after onCreate has returned, so code that reads FCM_TOKEN straight
        // after startup may still see the empty string.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                FCM_TOKEN = task.getResult();
            }
        });
        appVersion = BuildConfig.VERSION_NAME;
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceName = Build.MODEL;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            myLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        // Opens LoginActivity when no one is signed in; the login comes back here.
        if (!new MySession(this).getUsername().equals("") && savedInstanceState == null) {
            // The savedInstanceState check skips this on recreation, where the fragment manager
            // restores the screen that was showing. Replacing it here would throw that screen
            // away.
            showFragment(new TrackingFragment());
        }
    }

    /**
     * replace leaves exactly one fragment in mainFrame, and because there is no addToBackStack,
     * Back does not undo this swap. commit runs on a later main-loop pass, which is why the tests
     * idle the looper after a menu click.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.mainFrame, fragment)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each screen item builds a fresh fragment, so choosing the screen already shown reloads
        // it from scratch.
        switch (item.getItemId()) {
            case R.id.action_tracking:
                showFragment(new TrackingFragment());
                return true;
            case R.id.action_history:
                showFragment(new HistoryFragment());
                return true;
            case R.id.action_notification:
                showFragment(new NotificationFragment());
                return true;
            case R.id.action_setting:
                showFragment(new SettingFragment());
                return true;
            case R.id.action_logout:
                new MySession(this).logout();
                startActivity(new Intent(this, LoginActivity.class));
                // finish takes MainActivity off the task, so Back from the login screen does not
                // return to the signed-out main screen.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onListFragmentInteraction(DummyContent.DummyItem item) {
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
