package com.Pririro.FC_App;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley queue for the whole app. It is built on the application context, so it does not hold
 * on to the activity that asked for it first.
 */
public class MyRequestQueueSingleton {
    private static MyRequestQueueSingleton instance;
    private final RequestQueue requestQueue;

    private MyRequestQueueSingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so two threads cannot build two queues. The context passed in later calls is
     * not used.
     */
    public static synchronized MyRequestQueueSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new MyRequestQueueSingleton(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
