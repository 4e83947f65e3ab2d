// Stand-in for Firebase Cloud Messaging: Google's push servers cannot be reached here and Firebase's
// start-up provider does not run under Robolectric. Only the members the app calls: getInstance() and
// getToken(), which hands out one token for this installation (the life of the process) through a real
// play-services-tasks Task, so the app's token upload runs for real against the stub server.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = "stub-fcm-" + UUID.randomUUID();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
