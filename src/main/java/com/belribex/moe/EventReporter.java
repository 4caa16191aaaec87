/*
 * Forwards an event to Analytics.reportEvent, swallowing any Exception so callers never see
 * reporting failures.
 */
package com.belribex.moe;

import android.content.Context;

public final class EventReporter {
    public static void reportEvent(Context context, String key, String value) {
        try {
            Analytics.reportEvent(context,key,value);
        } catch (Exception ignored) {

        }
    }
}
