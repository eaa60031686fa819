/*
 * Signs a user in and registers the device's push token before entering the main screen. onCreate
 * wires the form and version label and, once READ_CONTACTS is granted, loads the device owner's
 * profile email addresses into the username auto-complete through a CursorLoader. Submitting calls
 * attemptLogin, which requires both fields and starts UserLoginTask. Only when its POST to
 * /mobile-login returns code 1 does onLoginResult start TokenAddTask, which posts the FCM token
 * and device details to token-add. A code 1 reply there makes onTokenResult save the credentials
 * and option flags in MySession, start MainActivity and finish this activity.
 */
package com.quaririo.tracker;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.quaririo.tracker.share.MySession;
import com.quaririo.tracker.utility.RestClient;

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Columns for the profile email query; index 0 is the address, which onLoadFinished reads.
     */
    private interface EmailQuery {
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
        };

    }

    /**
     * A dummy authentication store containing known user names and passwords.
     */

    private static final String[] DUMMY_CREDENTIALS = new String[]{
            "foo@example.com:hello", "bar@example.com:world"
    };

    // UI references.

    private AutoCompleteTextView emailView;

    private EditText passwordView;

    private View progressView;

    private View loginForm;

    private TextView versionText;

    /**
     * Non-null while a login request runs; attemptLogin returns early when it is set, and
     * onLoginResult and onCancelled clear it.
     */
    private UserLoginTask authTask = null;

    private TokenAddTask tokenTask = null;

    private FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

    /**
     * Replaces the username field's suggestion list with the given addresses, shown in the
     * platform's single-line dropdown rows.
     */
    private void populateAutoComplete(List addresses) {

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line,
                addresses);

        emailView.setAdapter(adapter);

    }

    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors (missing fields), the
     * errors are presented and no actual login attempt is made.
     */

    private void attemptLogin() {

        if (authTask != null) {

            return;

        }

        // Reset errors.

        emailView.setError(null);

        passwordView.setError(null);

        // Store values at the time of the login attempt.

        String username = emailView.getText().toString();

        String password = passwordView.getText().toString();

        // cancel collects any field error; the username check runs after the password check, so
        // when both are empty focusView ends on the username field and focus goes there.
        boolean cancel = false;

        View focusView = null;

        // Check that a password was entered.

        if (TextUtils.isEmpty(password)) {

            // An empty password uses the error_invalid_password message, while an empty username
            // uses error_field_required.
            passwordView.setError(getString(R.string.error_invalid_password));

            focusView = passwordView;

            cancel = true;

        }

        // Check that a username was entered.

        if (TextUtils.isEmpty(username)) {

            emailView.setError(getString(R.string.error_field_required));

            focusView = emailView;

            cancel = true;

        }

        if (cancel) {

            // There was an error; don't attempt login and focus the first
            // form field with an error.

            focusView.requestFocus();

        } else {

            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.

            showProgress(true);

            authTask = new UserLoginTask(username,
                    password);

            // The task runs authenticate on a worker thread and reports back to onLoginResult on
            // the UI thread.
            authTask.execute((Void) null);

        }
    }

    /**
     * Returns true below Android M, where permissions are granted at install, or when
     * READ_CONTACTS is already held. Otherwise it asks for the permission and returns false. When
     * the system says a rationale should be shown, the request waits behind a snackbar's OK
     * button. The answer arrives in onRequestPermissionsResult under request code 0.
     */
    private boolean checkContactsPermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            return true;

        } else {

            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

                return true;

            } else {

                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {

                    // The snackbar stays until the user taps OK, and only that tap issues the
                    // request.
                    Snackbar.make(emailView, R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE).
                            setAction(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);

                                }
                            }).show();

                } else {

                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);

                }

                return false;
            }
        }
    }

    /**
     * Starts the profile email loader only when the permission check passes; otherwise
     * onRequestPermissionsResult calls this again after a grant.
     */
    private void loadEmailSuggestions() {

        if (!checkContactsPermission()) {

            return;

        }

        // Loader id 0 with this activity as callbacks; initLoader reuses an existing loader with
        // that id rather than starting a second one.
        getLoaderManager().initLoader(0, null, this);

    }


    /**
     * Shows or hides the progress UI and the login form.
     */
    private void showProgress(final boolean show) {

        // Sets both views' visibility at once and fades their alpha over the platform's short
        // animation time; the end listeners reapply the same visibility when each fade finishes.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        loginForm.setVisibility(show ? View.GONE : View.VISIBLE);

        loginForm.animate()
                .setDuration(shortAnimTime)
                .alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        loginForm.setVisibility(show ? View.GONE : View.VISIBLE);

                    }
                });

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);

        progressView.animate()
                .setDuration(shortAnimTime)
                .alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        progressView.setVisibility(show ? View.VISIBLE : View.GONE);

                    }
                });
    }

    /**
     * Queries the data rows of the device owner's profile contact, keeping only email rows, with
     * primary addresses first; columns follow EmailQuery.PROJECTION.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i,
                                         Bundle bundle) {

        return new CursorLoader(this,
                // Retrieve data rows for the device user's 'profile' contact.
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                EmailQuery.PROJECTION,
                // Select only email addresses.
                ContactsContract.Contacts.Data.MIMETYPE + " = ?",
                new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
                // Show primary email addresses first.
                ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
    }

    /**
     * Reads column 0 of every row into a list; with an empty cursor moveToFirst fails, isAfterLast
     * is already true, and the suggestion list becomes empty.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader,
                               Cursor cursor) {

        List<String> emails = new ArrayList<>();

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            emails.add(cursor.getString(0));

            cursor.moveToNext();

        }

        populateAutoComplete(emails);

    }

    /**
     * Nothing to release here, since the adapter holds the strings read earlier rather than the
     * cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * emailView must be found before loadEmailSuggestions, since the rationale snackbar anchors to
     * it and the loaded addresses become its adapter. loginForm and progressView are looked up
     * last, which is enough because showProgress is only reached from user actions after onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Set up the login form.

        emailView = findViewById(R.id.email);

        loadEmailSuggestions();

        passwordView = findViewById(R.id.password);

        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView,
                                          int id,
                                          KeyEvent keyEvent) {

                // IME_NULL is the action reported for an Enter key press, so both the keyboard's
                // Done action and Enter submit; returning true consumes the event.
                if ((id == EditorInfo.IME_ACTION_DONE) || (id == EditorInfo.IME_NULL)) {

                    attemptLogin();

                    return true;
                }

                return false;
            }

        });

        /**
         * Retrieve the app version
         */

        PackageInfo pinfo = null;

        try {

            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            // Shown as, for example, "Version: 5 (1.4)" for version code 5 and name 1.4; a
            // NameNotFoundException leaves the label unchanged.
            int versionNumber = pinfo.versionCode;

            String versionName = pinfo.versionName;

            versionText = findViewById(R.id.version);

            versionText.setText(String.format("Version: %s (%s)",
                    versionNumber,
                    versionName));

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();

        }

        Button btnLogin = findViewById(R.id.login_sign_in_button);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                attemptLogin();

            }
        });

        loginForm = findViewById(R.id.login_form);

        progressView = findViewById(R.id.login_progress);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 0 is the one both requestPermissions calls use; suggestions load again only
        // when that single permission was granted, and a denial leaves the field without
        // suggestions.
        if (requestCode == 0) {

            if (grantResults.length == 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                loadEmailSuggestions();

            }
        }
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */

    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private String loginUrl;

        private String username;

        private String password;

        private JSONObject alertOptions;

        private JSONObject featureOptions;

        /**
         * The endpoint is the api_domain string resource plus /mobile-login, built on the UI
         * thread when the task is created.
         */
        UserLoginTask(String username,
                      String password) {

            this.loginUrl = getResources().getString(R.string.api_domain) + "/mobile-login";

            this.username = username;

            this.password = password;

            Log.d("UserLoginTask",
                    this.loginUrl);

        }

        /**
         * Posts the username and password both in the JSON body and as separate RestClient.post
         * arguments, then waits 500 ms before reading the reply. Success requires a "code" of 1
         * and both the alert_option and feature_option objects, which are kept for TokenAddTask. A
         * missing key or non-numeric code raises JSONException and gives false, as does an
         * interrupted sleep.
         */
        protected Boolean authenticate(Void... params) {

            try {

                /**
                 * Prepare json object
                 */

                JSONObject json = new JSONObject();

                json.put("username", username);

                json.put("password", password);

                JSONObject jsObj = RestClient.post(loginUrl,
                        this.username,
                        this.password,
                        json);

                Thread.sleep(500);

                Log.d("UserLoginTask",
                        jsObj.toString());

                // getInt also accepts a numeric string, so "1" passes the same as 1.
                int code = jsObj.getInt("code");

                if (code == 1) {

                    alertOptions = jsObj.getJSONObject("alert_option");

                    featureOptions = jsObj.getJSONObject("feature_option");

                } else {

                    return false;

                }

            } catch (InterruptedException e) {
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            return authenticate(params);

        }

        /**
         * Clears authTask first so the user can try again, and hides the spinner before the token
         * step starts. On success the saved options move to TokenAddTask; on failure the password
         * field shows the incorrect-password error and takes focus.
         */
        protected void onLoginResult(final Boolean success) {

            authTask = null;

            showProgress(false);

            if (success) {

                /**
                 * Call token-add
                 */

                tokenTask = new TokenAddTask(this.username,
                        this.password,
                        this.alertOptions,
                        this.featureOptions);

                tokenTask.execute();

            } else {

                passwordView.setError(getString(R.string.error_incorrect_password));

                passwordView.requestFocus();

            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            onLoginResult(success);

        }

        /**
         * On cancellation onPostExecute is skipped, so the task state and spinner are reset here
         * instead.
         */
        @Override
        protected void onCancelled() {

            authTask = null;

            showProgress(false);

        }
    }

    /**
     * Second login step: reports this device's push token to the server and, only when that also
     * succeeds, saves the session and opens MainActivity.
     */
    public class TokenAddTask extends AsyncTask<Void, Void, Boolean> {

        private String tokenUrl;

        private String username;

        private String password;

        private JSONObject alertOptions;

        private JSONObject featureOptions;

        TokenAddTask(String username,
                      String password,
                      JSONObject alertOptions,
                      JSONObject featureOptions) {

            // Uses the same api_domain resource as the login request.
            this.tokenUrl = getResources().getString(R.string.api_domain) + "/mobile/android/token-add";

            this.username = username;

            this.password = password;

            this.alertOptions = alertOptions;

            this.featureOptions = featureOptions;

            Log.d("Token_add",
                    this.tokenUrl);

        }

        /**
         * Sends the login name, MainActivity.FCM_TOKEN as reg_id, service type FCM, and the app
         * version, device id and device name held in MainActivity's static fields, with the same
         * credentials. Returns true only for a "code" of 1; a malformed reply is logged and gives
         * false.
         */
        protected Boolean requestToken(Void... params) {

            try {

                /**
                 * Prepare json object
                 */

                JSONObject json = new JSONObject();

                json.put("login", username);

                json.put("reg_id", MainActivity.FCM_TOKEN);

                json.put("service_type", "FCM");

                json.put("app_version", MainActivity.appVersion);

                json.put("device_id", MainActivity.deviceId);

                json.put("device_name", MainActivity.deviceName);

                JSONObject jsObj = RestClient.post(tokenUrl,
                        this.username,
                        this.password,
                        json);

                Log.d("Token_add",
                        jsObj.toString());

                int code = jsObj.getInt("code");

                if ( code == 1 ) {

                    return true;

                } else {

                    return false;

                }

            } catch (JSONException e) {

                e.printStackTrace();

                Log.e("Token_add",e.getMessage());

                return false;

            }

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            return requestToken(params);

        }

        /**
         * On success, stores the username, password and alert options in MySession and turns each
         * feature option into a flag that is true only for the string "1". If any of the three
         * keys is missing, the catch sets all three to false, so enable_passenger "1" with
         * engine_cut absent still ends with passengers disabled. A null featureOptions gets the
         * same defaults.
         */
        protected void onTokenResult(final Boolean success) {

            if (success) {

                /**
                 * Store session
                 */

                MySession session = new MySession(getApplicationContext());

                session.setUsername(this.username);

                session.setPassword(this.password);

                session.setPreference(this.alertOptions);

                if (this.featureOptions != null) {

                    try {

                        /**
                         * Save Passenger Setting
                         */

                        String enablePassengerStr = this.featureOptions.getString("enable_passenger");

                        if (enablePassengerStr.equals("1")) {

                            session.setPassengerEnabled(true);

                        }
                        else {

                            session.setPassengerEnabled(false);

                        }

                        /**
                         * Save Engine cut
                         */

                        String enableEngineStr = featureOptions.getString("engine_cut");

                        if (enableEngineStr.equals("1")) {

                            session.set_enable_engine_cut(true);

                        }
                        else {

                            session.set_enable_engine_cut(false);

                        }

                        /**
                         * Save Attendance
                         */

                        String enableAttendance = featureOptions.getString("enable_attendance");

                        if (enableAttendance.equals("1")) {

                            session.setAttendanceEnabled(true);

                        }
                        else {

                            session.setAttendanceEnabled(false);

                        }

                    } catch (JSONException e) {

                        /**
                         * Default Feature Option
                         */

                        session.setPassengerEnabled(false);

                        session.set_enable_engine_cut(false);

                        session.setAttendanceEnabled(false);

                        e.printStackTrace();

                    }

                }
                else {

                    /**
                     * Default Feature Option
                     */

                    session.setPassengerEnabled(false);

                    session.set_enable_engine_cut(false);

                    session.setAttendanceEnabled(false);

                }

                /**
                 * Goto Main Activity
                 */

                Intent intent = new Intent(getApplicationContext(),
                        MainActivity.class);

                // CLEAR_TOP removes activities above an existing MainActivity, and finish takes
                // this screen off the back stack so Back does not return to login.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intent);

                finish();

            } else {

                // A failed token registration leaves the session unsaved and keeps the user on
                // this screen, even though the credentials were accepted.
                Toast.makeText(getApplicationContext(),
                        "Login Failed!",
                        Toast.LENGTH_SHORT)
                        .show();

            }
        }

        /**
         * Runs on the UI thread with the result of requestToken.
         */
        @Override
        protected void onPostExecute(final Boolean success) {

            onTokenResult(success);

        }

    }

}
