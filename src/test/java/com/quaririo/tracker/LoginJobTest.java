/*
 * Runs the login flow against the stub server. It checks that starting without a session leads to
 * LoginActivity, and that a good login stores the session, registers the push token and opens
 * MainActivity. It also checks that the email field suggests the device owner's profile address
 * when contacts may be read, and that an empty field or wrong password is reported on the field
 * itself, without a toast, while the screen stays open.
 */
package com.quaririo.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.quaririo.tracker.share.MySession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

    @Before
    public void startServer() throws Exception {
        // Only the server is started, not a session, so each test begins signed out.
        AppTestSupport.server();
    }

    @Test
    public void startWithoutSessionOpensLogin() {
        // No username is stored, so the app is expected to start LoginActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loginAddsTokenStoresSessionAndOpensMain() throws Exception {
        // MainActivity's onCreate runs first to fill the device facts and FCM_TOKEN that the login
        // is expected to send.
        Robolectric.buildActivity(MainActivity.class).setup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("demo");
        ((EditText) login.findViewById(R.id.password)).setText("demo1234");
        login.findViewById(R.id.login_sign_in_button).performClick();

        // The login screen finishes once the reply has been handled, so finishing marks the end of
        // the exchange.
        AppTestSupport.waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppTestSupport.server().tokens("demo").contains(MainActivity.FCM_TOKEN));
        MySession session = new MySession(login);
        assertEquals("demo", session.getUsername());
        // The engine cut flag and the abnormal GPS alert are expected to be copied into the
        // session from the login reply.
        assertTrue(session.get_enable_engine_cut());
        assertTrue(session.getAlertOption("PREF_NOTIFICATION_ABNORMAL_GPS"));
    }

    /** The device owner's profile, as the contacts provider would serve it. */
    public static class ProfileProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes whatever projection the query asks for. The row holds two values,
            // the address and then 1, so the projection must have exactly two columns or addRow
            // throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"owner@example.com", 1});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The provider is read-only: each write method does nothing and reports no rows or
            // URI.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void grantedContactsSuggestProfileEmails() throws Exception {
        // Granting READ_CONTACTS lets LoginActivity query profile emails instead of asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers the stub under the contacts authority, so the app's contacts queries reach
        // ProfileProvider.
        Robolectric.setupContentProvider(ProfileProvider.class, ContactsContract.AUTHORITY);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AutoCompleteTextView email = login.findViewById(R.id.email);
        // The suggestions adapter is only set after the query has finished, hence the wait.
        AppTestSupport.waitFor(() -> email.getAdapter() != null);
        assertEquals("owner@example.com", email.getAdapter().getItem(0));
    }

    @Test
    public void wrongPasswordFailsAndEmptyFieldShowsError() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.email);
        login.findViewById(R.id.login_sign_in_button).performClick();
        // The empty-email error is set during the click itself, with no server call, so it is
        // checked without waiting.
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(email.getError()));

        email.setText("demo");
        EditText password = login.findViewById(R.id.password);
        password.setText("wrong");
        login.findViewById(R.id.login_sign_in_button).performClick();
        // The wrong password is only known once the server replies, so the error appears later.
        AppTestSupport.waitFor(() -> password.getError() != null);
        assertEquals(login.getString(R.string.error_incorrect_password), password.getError().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }
}
