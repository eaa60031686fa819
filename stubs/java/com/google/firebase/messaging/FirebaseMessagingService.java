// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Google Play services / Firebase can't run here): a plain Service with the hooks the app overrides.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Receives messages and new tokens; tests call the hooks directly. */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
