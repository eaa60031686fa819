/*
 * Checks the JSON object that RestClient.get and RestClient.post return when a call fails instead
 * of throwing. The first test gets 401 and 404 replies from the server that
 * AppTestSupport.server() prepares. The second uses a port with nothing listening. Each failure
 * must give code 0, and an HTTP failure must also give the server's status and message.
 */
package com.quaririo.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.quaririo.tracker.utility.RestClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

/** RestClient's reply when the server answers with an error status or cannot be reached. */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    private static String api() {
        return RuntimeEnvironment.getApplication().getString(R.string.api_domain);
    }

    @Test
    public void nonOkAnswerGivesCodeZeroWithStatusAndMessage() throws Exception {
        // The 401 and 404 replies asserted below depend on what this server answers for the mobile
        // paths under the api_domain string.
        AppTestSupport.server();
        ContentValues args = new ContentValues();
        args.put("login", "demo");
        JSONObject get = RestClient.get(api() + "/mobile/current", "demo", "wrong", args);
        // Both ints go into one string, so a failure message shows code and status_code together:
        // "0 401" means code 0 with HTTP status 401.
        assertEquals("0 401", get.getInt("code") + " " + get.getInt("status_code"));
        // The whole message is passed as the assertion text, so a failing check prints what the
        // server actually said.
        assertTrue(get.getString("message"), get.getString("message").contains("Unauthorized"));

        JSONObject post = RestClient.post(api() + "/mobile/no-such-call", "demo", "demo1234", new JSONObject());
        assertEquals("0 404", post.getInt("code") + " " + post.getInt("status_code"));
        assertTrue(post.getString("message"), post.getString("message").contains("No such call"));
    }

    @Test
    public void refusedConnectionGivesStatusZero() throws Exception {
        int port;
        // Port 0 lets the system pick a free port. Closing the socket at the end of the try frees
        // it, so a connection to it is expected to be refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/api/mobile/current";
        JSONObject get = RestClient.get(url, "demo", "demo1234", new ContentValues());
        // A refused connection has no HTTP status, so status_code must be 0 along with code 0, for
        // GET and POST alike.
        assertEquals("0 0", get.getInt("code") + " " + get.getInt("status_code"));
        JSONObject post = RestClient.post(url, "demo", "demo1234", new JSONObject());
        assertEquals("0 0", post.getInt("code") + " " + post.getInt("status_code"));
    }
}
