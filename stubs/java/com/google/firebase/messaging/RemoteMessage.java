// Stand-in for the real Firebase Cloud Messaging library, which the package registries here do
// not serve. Written from its callers in the app: only the members they call.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A push message: its data map and, when the message carries one, a notification with a body.
 */
public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    /** notificationBody may be null for a data-only message; getNotification() is then null. */
    public RemoteMessage(Map<String, String> data, String notificationBody) {
        this.data = Collections.unmodifiableMap(data != null ? new HashMap<>(data) : new HashMap<>());
        this.notification = notificationBody != null ? new Notification(notificationBody) : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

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
