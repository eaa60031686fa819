// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Google Play services / Firebase can't run here): hands out a token made once per process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/** Gives this install's messaging token. */
public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** A task already complete with the token. */
    public Task<String> getToken() {
        return new Task<String>(token);
    }
}
