package com.quaririo.tracker;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    O.a_2 broadcastManager;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("MyFirebaseMsgService",
                "From: " + remoteMessage.e());

        // Check if message contains a data payload.

        if (remoteMessage.d().size() > 0) {

            Log.d("MyFirebaseMsgService",
                    "Message data payload: " + remoteMessage.d());

        }

        // Check if message contains a notification payload.

        if (remoteMessage.g() != null) {

            Log.d("MyFirebaseMsgService",
                    "Message Notification Body: " + remoteMessage.g().a());

            broadcastManager = O.a_2.b(getBaseContext());

            Intent intent=new Intent("com.quaririo.tracker.MyFirebaseMessagingService.onMessageReceived");

            intent.putExtra("key","PushNotification");

            broadcastManager.d(intent);

        }

    }

    /**
     * Called with a refreshed registration token.
     */
    
    @Override
    public void t(String token) {
        Log.d("MyFirebaseMsgService",
                "Refreshed token: " + token);

        sendRegistrationToServer(token);

    }

    /**
     * Hook for sending the token to the app server; currently does nothing.
     *
     * @param token The new token.
     */

    private void sendRegistrationToServer(String token) {

    }

}
