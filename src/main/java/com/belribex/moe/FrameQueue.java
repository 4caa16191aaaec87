/*
 * Holds a private linked list of objects and a long timestamp that starts at zero.
 */
package com.belribex.moe;

import java.util.LinkedList;

public final class FrameQueue {
    private final LinkedList<Object> items = new LinkedList<>();
    private long lastTimestamp = 0;
}
