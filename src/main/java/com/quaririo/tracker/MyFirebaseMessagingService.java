package com.quaririo.tracker;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quaririo.tracker.share.MySession;
import com.quaririo.tracker.utility.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    LocalBroadcastManager broadcastManager;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("MyFirebaseMsgService",
                "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.

        if (remoteMessage.getData().size() > 0) {

            Log.d("MyFirebaseMsgService",
                    "Message data payload: " + remoteMessage.getData());

        }

        // Check if message contains a notification payload.

        if (remoteMessage.getNotification() != null) {

            Log.d("MyFirebaseMsgService",
                    "Message Notification Body: " + remoteMessage.getNotification().getBody());

            broadcastManager = LocalBroadcastManager.getInstance(getBaseContext());

            Intent intent=new Intent("com.quaririo.tracker.MyFirebaseMessagingService.onMessageReceived");

            intent.putExtra("key","PushNotification");

            broadcastManager.sendBroadcast(intent);

        }

    }

    /**
     * Called with a refreshed registration token.
     */
    
    @Override
    public void onNewToken(String token) {
        Log.d("MyFirebaseMsgService",
                "Refreshed token: " + token);

        sendRegistrationToServer(token);

    }

    /**
     * Keeps MainActivity.FCM_TOKEN current and sends the token to the app server (token-add, as
     * LoginActivity does) for the stored session; without one, the next login sends it.
     *
     * @param token The new token.
     */

    private void sendRegistrationToServer(String token) {

        MainActivity.FCM_TOKEN = token;

        MySession session = new MySession(getApplicationContext());

        if (session.getPassword().equals("")) {
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("login", session.getUsername());
            json.put("reg_id", token);
            json.put("service_type", "FCM");
            json.put("app_version", MainActivity.appVersion);
            json.put("device_id", MainActivity.deviceId);
            json.put("device_name", MainActivity.deviceName);

            JSONObject jsObj = RestClient.post(getString(R.string.api_domain) + "/mobile/android/token-add",
                    session.getUsername(), session.getPassword(), json);

            Log.d("MyFirebaseMsgService", "token-add: " + jsObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
