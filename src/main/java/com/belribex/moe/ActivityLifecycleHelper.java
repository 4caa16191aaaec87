/*
 * Tracks starting screens in a static list of weak references. register adds one, and
 * notifyResumed removes a resumed activity if it implements LifecycleListener. All list access is
 * synchronized on the class; getCurrentLocale is an independent helper.
 */
package com.belribex.moe;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the screens and fragments that are created but not yet resumed.
 */
public final class ActivityLifecycleHelper {

    /**
     * A screen or fragment that registers while it starts.
     */
    public interface LifecycleListener {
    }

    /**
     * Weak references keep this static list from pinning a finished screen; a collected entry
     * reads back as null.
     */
    private static final List<WeakReference<LifecycleListener>> starting = new ArrayList<>();

    public static synchronized void register(LifecycleListener listener) {
        // Registering one listener twice adds two entries; unregister removes both in a single
        // pass.
        starting.add(new WeakReference<>(listener));
    }

    /**
     * Also drops entries whose owner is gone.
     */
    public static synchronized void unregister(LifecycleListener listener) {
        Iterator<WeakReference<LifecycleListener>> iterator = starting.iterator();
        while (iterator.hasNext()) {
            LifecycleListener registered = iterator.next().get();
            if (registered == null || registered == listener) {
                iterator.remove();
            }
        }
    }

    public static synchronized void notifyResumed(Activity activity) {
        if (activity instanceof LifecycleListener) {
            unregister((LifecycleListener) activity);
        }
    }

    public static Locale getCurrentLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // API 24 added the locale list; earlier releases offer only the deprecated single locale
        // field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }
}
