// Stand-in for com.google.firebase.messaging.RemoteMessage (Google Play services / Firebase can't run here): reads a message from its Bundle.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** A received message: sender, data pairs and an optional notification. */
public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    /** The string extras, leaving out the sender and the google./gcm. keys. */
    @SuppressWarnings("deprecation")
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals("from") && !key.equals("collapse_key")
                    && !key.equals("message_type") && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** The notification part, or null when the message carries no notification body. */
    public Notification getNotification() {
        String body = bundle.getString("gcm.notification.body");
        if (body == null) {
            body = bundle.getString("gcm.n.body");
        }
        return body == null ? null : new Notification(body);
    }

    /** The notification part of a message. */
    public static class Notification {

        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
