package com.belribex.moe;

/**
 * Ids for requests and files: the current time in milliseconds, as text.
 */
public final class IdGenerator {
    public static String generate() {
        return String.valueOf(System.currentTimeMillis());
    }
}
