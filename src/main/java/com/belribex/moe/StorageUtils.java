package com.belribex.moe;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's folders: its root (filters, stickers, captures, the update APK, edited pictures), its
 * cache, and the shared pictures folder where saved photos go.
 */
public final class StorageUtils {

    /** The app's folder on external storage; its internal files folder while none is mounted. */
    public static File getRootDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    /** The app's external cache folder; its internal cache while no external storage is mounted. */
    public static File getCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    /** The shared pictures folder, made if absent, so a file can be written into it at once. */
    public static File getPicturesDir(Context context) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        return dir;
    }
}
