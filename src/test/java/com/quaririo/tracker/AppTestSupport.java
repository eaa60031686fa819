package com.quaririo.tracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.quaririo.tracker.share.MySession;
import com.quaririo.tracker.utility.RestClient;

import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;

import java.net.URL;


import java.util.function.BooleanSupplier;

import stubserver.TrackingServer;

/** Test helpers: the stub server the app talks to, a signed-in session, and waiting for async work. */
final class AppTestSupport {

    static TrackingServer server;

    static synchronized TrackingServer server() throws Exception {
        if (server == null) {
            URL api = new URL(RuntimeEnvironment.getApplication().getString(R.string.api_domain));
            server = TrackingServer.start(api.getPort(), "stubs/tracker-data.txt");
        }
        return server;
    }

    /** Stores the session that a login of the data file's user "demo" leaves. */
    static void signIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JSONObject login = RestClient.post(app.getString(R.string.api_domain) + "/mobile-login", "demo", "demo1234",
                new JSONObject().put("username", "demo").put("password", "demo1234"));
        MySession session = new MySession(app);
        session.setPreference(login.getJSONObject("alert_option"));
        session.setUsername("demo");
        session.setPassword("demo1234");
        session.set_enable_engine_cut(true);
    }

    /** Measures and lays out a view tree the way a frame would, so lists bind their rows. */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Runs the main looper until the condition holds, while AsyncTasks work in the background. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    private AppTestSupport() {
    }
}
