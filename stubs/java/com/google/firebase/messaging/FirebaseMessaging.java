// Stand-in for the real Firebase Cloud Messaging library, which the package registries here do
// not serve. Written from its callers in the app: only the members they call.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Topic subscription. There is no messaging server here, so a subscribe or unsubscribe succeeds at
 * once; the returned task is already complete and runs its listeners on the main thread.
 */
public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    /**
     * Unlike the library's, this works with no FirebaseApp initialized.
     */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return Tasks.forResult(null);
    }
}
