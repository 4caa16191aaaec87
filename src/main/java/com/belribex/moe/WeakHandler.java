package com.belribex.moe;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler on the main thread that holds its owner weakly; messages that arrive after the owner
 * is gone are dropped.
 */
public abstract class WeakHandler<T> extends Handler {
    private final WeakReference<T> owner;

    public WeakHandler(T owner) {
        this.owner = new WeakReference<>(owner);
    }

    public abstract void handleMessage(T owner, Message message);

    @Override
    public final void handleMessage(Message message) {
        T current = owner.get();
        if (current != null) {
            handleMessage(current, message);
        }
    }
}
