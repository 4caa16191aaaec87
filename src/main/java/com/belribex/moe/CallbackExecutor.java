/*
 * Posts each runnable to the main looper's queue, so it runs later on the main thread, even when
 * execute is called there.
 */
package com.belribex.moe;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs the request callbacks on the main thread.
 */
public final class CallbackExecutor implements Executor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static CallbackExecutor create() {
        return new CallbackExecutor();
    }

    @Override
    public void execute(Runnable runnable) {
        handler.post(runnable);
    }
}
