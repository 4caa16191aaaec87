/*
 * Runs a repeating tick on the main thread through a Handler whose callback is this object.
 * Message 1 records the start time, marks the ticker running and posts the first tick. Message 2
 * reposts itself after intervalMs (40 by default) while running with a listener set, and otherwise
 * empties the handler's queue. Messages 3 and 4 clear running.
 */
package com.belribex.moe;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class PeriodicTicker implements Handler.Callback {
    private long lastTickTime;
    private boolean running;
    private TickListener listener;
    /**
     * Bound to the main Looper, so handleMessage runs on the main thread whichever thread sends
     * the message.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), this);
    private int intervalMs = 40;

    public PeriodicTicker() {
        this((byte) 0);
    }

    private PeriodicTicker(byte flags) {
    }

    @Override // android.os.Handler.Callback
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                lastTickTime = System.currentTimeMillis();
                if (this.handler != null) {
                    this.handler.sendEmptyMessage(2);
                }
                this.running = true;
                if (this.listener != null) {
                }
                break;
            case 2:
                // Reschedules itself while running; otherwise clears pending ticks.
                if (this.running && this.listener != null) {
                    if (this.handler != null) {
                        this.handler.sendEmptyMessageDelayed(2, this.intervalMs);
                    }
                    System.currentTimeMillis();
                    break;
                }
                if (this.handler != null) {
                    // A null token removes every pending callback and message of this handler,
                    // including queued 1, 3 or 4 messages.
                    this.handler.removeCallbacksAndMessages(null);
                }
                break;
            case 3: {
                boolean wasRunning = this.running;
                this.running = false;
                if (wasRunning && this.listener != null) {
                    System.currentTimeMillis();
                }
                break;
            }
            case 4: {
                boolean wasRunning = this.running;
                this.running = false;
                // If running with a listener, msg.obj must be a Long, since it is cast and
                // unboxed; anything else throws.
                if (wasRunning && this.listener != null) {
                    ((Long) msg.obj).longValue();
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    public interface TickListener {
    }
}
