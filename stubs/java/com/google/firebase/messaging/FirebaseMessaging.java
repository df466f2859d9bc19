// Stand-in for Firebase Cloud Messaging. There is no Google server here: the registration token
// is made once for this install and answered by getToken in a finished Task.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    /**
     * Per process; FCM's token survives restarts.
     */
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        return new Task<>(token, null);
    }
}
