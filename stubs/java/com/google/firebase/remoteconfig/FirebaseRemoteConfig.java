// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Google Play services / Firebase can't run here): the shared instance, with nothing to fetch.
package com.google.firebase.remoteconfig;

/** Remote settings holder; the app only keeps the instance. */
public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }
}
