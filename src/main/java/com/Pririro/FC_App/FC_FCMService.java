package com.Pririro.FC_App;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FC_FCMService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Get the message content
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();

        // FCM delivers on a background thread, so the Toast and pager change are posted to the
        // main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            String type = "0";
            String status = "";
            // The notification body is the default text; a data-only message starts with an empty
            // string.
            String title = notification != null ? notification.getBody() : "";

            if(data.containsKey("type")) {
                type = data.get("type");
            }

            if(data.containsKey("status")) {
                status = data.get("status");
            }

            // A non-empty status replaces the notification body
            if(!status.isEmpty()) {
                title = status;
            }

            // Type "0" selects page 0 and "1" selects page 1; any other type, or no open screen,
            // only shows the Toast. The pager switches without animation.
            if(type.equals("0") && MainActivity.viewPager != null) {
                MainActivity.viewPager.setCurrentItem(0, false);
            } else if(type.equals("1") && MainActivity.viewPager != null) {
                MainActivity.viewPager.setCurrentItem(1, false);
            }

            // Show a Toast message
            Toast.makeText(getApplicationContext(), title, Toast.LENGTH_LONG).show();
        });
    }
}
