package com.belribex.moe;

import android.content.Context;

import java.io.File;

/**
 * Checks on files the user picks.
 */
public final class FileUtils {

    /** True when the path names an existing, non-empty file. */
    public static boolean isFileValid(Context context, String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.length() > 0;
    }
}
