package com.belribex.moe;

import android.content.Context;
import android.util.Log;

/**
 * Event and page statistics, kept in the local log; nothing is sent over the network.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    public static void reportEvent(Context context, String event) {
        reportEvent(context, event, null);
    }

    public static void reportEvent(Context context, String event, String value) {
        Log.i(TAG, value == null ? "event " + event : "event " + event + " = " + value);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "pause " + context.getClass().getSimpleName());
    }
}
