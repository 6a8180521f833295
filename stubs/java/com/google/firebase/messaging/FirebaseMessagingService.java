// Stand-in for the real Firebase Cloud Messaging library, which the package registries here do
// not serve. Written from its callers in the app: only the members they call.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * A delivered message arrives as the intent that starts the service: its string extras are the
 * data map, except "gcm.notification.body", which is the notification body. The message is handed
 * to onMessageReceived.
 */
public class FirebaseMessagingService extends Service {
    static final String EXTRA_NOTIFICATION_BODY = "gcm.notification.body";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            Map<String, String> data = new HashMap<>();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String && !EXTRA_NOTIFICATION_BODY.equals(key)) {
                    data.put(key, (String) value);
                }
            }
            // This runs on the main thread here; the library calls onMessageReceived off the main
            // thread.
            onMessageReceived(new RemoteMessage(data, extras.getString(EXTRA_NOTIFICATION_BODY)));
        }
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
