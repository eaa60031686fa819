/*
 * Sends JSON POST requests or query-string GET requests over HttpURLConnection and hands back a
 * JSONObject instead of throwing. On HTTP 200 the body is parsed as JSON and status_code and
 * status_msg are added to it. Any other status yields a new object with those two fields, code 0,
 * and the raw error body under message. An exception yields the same four fields with the
 * exception text. Callers can therefore test "code" in every case, and the blocking calls belong
 * on a background thread such as doInBackground.
 */
package com.quaririo.tracker.utility;

import android.content.ContentValues;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {

    /**
     * Unauthenticated variant: same flow as the authenticated post, but without an Authorization
     * header.
     */
    public static JSONObject post(String request_url, JSONObject post_data) {

        JSONObject response = new JSONObject();
        URL url;
        HttpURLConnection connection = null;
        // code stays 0 when a failure happens before any response, so a status_code of 0 marks a
        // URL or network error.
        int code = 0;

        try {

            //Create connection
            url = new URL(request_url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);

            // Content-Length counts UTF-8 bytes, not characters. For example, {"a":"é"} is 9
            // characters but 10 bytes, so the header matches what is actually written.
            byte[] jsonInString = post_data.toString().getBytes("utf-8");
            int postDataLength = jsonInString.length;

            connection.setRequestProperty("Content-Length", String.valueOf(postDataLength));

            OutputStream os = connection.getOutputStream();
            os.write(jsonInString);
            os.flush();
            os.close();

            // The body is fully written and closed before the status is read, which waits for the
            // server's reply.
            code = connection.getResponseCode();
            String message = connection.getResponseMessage();

            InputStream ins;
            BufferedReader rd;

            // Non-200 bodies come from the error stream. Both readers decode with the platform
            // default charset.
            if (code == 200) {
                ins = connection.getInputStream();
                rd = new BufferedReader(new InputStreamReader(ins));
            } else {
                ins = connection.getErrorStream();
                rd = new BufferedReader(new InputStreamReader(ins));
            }
            StringBuffer buffer = new StringBuffer();
            String line = "";
            // readLine strips line breaks, so a multi-line body is joined without separators; this
            // is harmless for JSON.
            while ((line = rd.readLine()) != null) {
                buffer.append(line);
            }
            rd.close();

            if (code == 200) {
                Log.d("RestClient", buffer.toString());
                // A 200 body that is not a JSON object throws here, and the catch fills the
                // still-empty response created at the top.
                response = new JSONObject(buffer.toString());
                response.put("status_code", code);
                response.put("status_msg", message);
            } else {
                response = new JSONObject();
                response.put("status_code", code);
                response.put("status_msg", message);
                // Setting code 0 lets callers treat HTTP errors like a server-reported failure,
                // and message carries the raw error text.
                response.put("code", 0);
                response.put("message", buffer);
            }

        } catch (Exception e) {
            String error_msg = "exception-->"+e.getMessage();
            try {
                // status_code keeps the real HTTP code if the exception came after the reply, for
                // example from JSON parsing; otherwise it stays 0.
                response.put("status_code", code);
                response.put("status_msg", error_msg);
                response.put("code", 0);
                response.put("message", e.getMessage());
            } catch (JSONException ex2) {
                ex2.printStackTrace();
            }
        } finally {
            if (connection != null) {
                // Runs on every path, including exceptions, so no connection is left open.
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Same flow as the unauthenticated post, plus a Basic Authorization header built from the
     * given credentials.
     */
    public static JSONObject post(String request_url, String username, String password, JSONObject post_data) {

        JSONObject response = new JSONObject();
        URL url;
        HttpURLConnection connection = null;
        int code = 0;

        try {
            //Create connection
            url = new URL(request_url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);

            String userpass = username + ":" + password;
            // The header is "Basic " plus the Base64 of "username:password", using default-charset
            // bytes. NO_WRAP keeps newlines out of the header, so "a:b" becomes "Basic YTpi".
            String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);

            connection.setRequestProperty("Authorization", basicAuth);

            byte[] jsonInString = post_data.toString().getBytes("utf-8");
            int postDataLength = jsonInString.length;

            connection.setRequestProperty("Content-Length", String.valueOf(postDataLength));
            OutputStream os = connection.getOutputStream();
            os.write(jsonInString);
            os.flush();
            os.close();

            code = connection.getResponseCode();
            String message = connection.getResponseMessage();

            InputStream ins;
            BufferedReader rd;

            if (code == 200) {
                ins = connection.getInputStream();
                rd = new BufferedReader(new InputStreamReader(ins));
            } else {
                ins = connection.getErrorStream();
                rd = new BufferedReader(new InputStreamReader(ins));
            }
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = rd.readLine()) != null) {
                buffer.append(line);
            }
            rd.close();

            if (code == 200) {
                response = new JSONObject(buffer.toString());
                response.put("status_code", code);
                response.put("status_msg", message);
            } else {
                response = new JSONObject();
                response.put("status_code", code);
                response.put("status_msg", message);
                response.put("code", 0);
                response.put("message", buffer);
            }

        } catch (Exception e) {
            String error_msg = "exception-->"+e.getMessage();
            try {
                response.put("status_code", code);
                response.put("status_msg", error_msg);
                response.put("code", 0);
                response.put("message", e.getMessage());
            } catch (JSONException ex2) {
                ex2.printStackTrace();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Sends the ContentValues as URL query parameters rather than as a body, despite the parameter
     * name.
     */
    public static JSONObject get(String request_url, String username, String password, ContentValues post_data) {

        JSONObject response = new JSONObject();
        URL url;
        int code = 0;
        HttpURLConnection connection = null;
        try {

            String content = "";
            for (Map.Entry<String, Object> entry : post_data.valueSet()) {
               // Each pair gets a leading "&" and a URL-encoded value, while keys are not encoded.
               // Pairs follow the map's iteration order, so {id=5, name="a b"} may give
               // "url?&id=5&name=a+b". Empty values give a URL ending in "?".
               content += String.format("&%s=%s", entry.getKey(), URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
            }
            content = request_url + "?" + content;

            url = new URL(content);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            String userpass = username + ":" + password;
            String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
            connection.setRequestProperty ("Authorization", basicAuth);

            // No body is written, so asking for the status is what sends the request.
            code = connection.getResponseCode();
            String message = connection.getResponseMessage();

            InputStream ins;
            BufferedReader rd;
            String line = "";

            if (code == 200) {
                ins = connection.getInputStream();
                rd = new BufferedReader(new InputStreamReader(ins));
            } else {
                ins = connection.getErrorStream();
                rd = new BufferedReader(new InputStreamReader(ins));
            }
            StringBuffer buffer = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                buffer.append(line);
            }
            rd.close();

            if (code == 200) {
                response = new JSONObject(buffer.toString());
                response.put("status_code", code);
                response.put("status_msg", message);
            } else {
                response = new JSONObject();
                response.put("status_code", code);
                response.put("status_msg", message);
                response.put("code", 0);
                response.put("message", buffer);
            }

        } catch (Exception e) {
            String error_msg = "exception-->"+e.getMessage();
            try {
                response.put("status_code", code);
                response.put("status_msg", error_msg);
                response.put("code", 0);
                response.put("message", e.getMessage());
            } catch (JSONException ex2) {
                ex2.printStackTrace();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

}
