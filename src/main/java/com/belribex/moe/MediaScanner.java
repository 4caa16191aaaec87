package com.belribex.moe;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.belribex.commons.entity.Photo;
import com.belribex.commons.entity.PhotoDirectory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the pictures on the device through MediaStore, and tells the system about new ones.
 */
public final class MediaScanner {

    public interface PhotoLoadListener {
        void onPhotosLoaded(List<PhotoDirectory> directories);
    }

    /**
     * Reads the pictures on a background thread, newest first, and hands the listener on the main
     * thread a list whose first entry holds every picture (it has no name; the album names it) and
     * then one entry a folder, in the order of each folder's newest picture.
     */
    public static void scan(Activity activity, final PhotoLoadListener listener) {
        final Context context = activity.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<PhotoDirectory> directories = loadDirectories(context);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPhotosLoaded(directories);
                    }
                });
            }
        }, "MediaScanner").start();
    }

    static List<PhotoDirectory> loadDirectories(Context context) {
        PhotoDirectory all = new PhotoDirectory();
        Map<String, PhotoDirectory> byBucket = new LinkedHashMap<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.DATA},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String bucketId = cursor.getString(0);
                    Photo photo = new Photo(cursor.getString(2));
                    PhotoDirectory directory = byBucket.get(bucketId);
                    if (directory == null) {
                        directory = new PhotoDirectory();
                        directory.setName(cursor.getString(1));
                        byBucket.put(bucketId, directory);
                    }
                    directory.getPhotos().add(photo);
                    all.getPhotos().add(photo);
                }
            } finally {
                cursor.close();
            }
        }
        List<PhotoDirectory> directories = new ArrayList<>();
        directories.add(all);
        directories.addAll(byBucket.values());
        return directories;
    }

    /** Tells the system about a new picture so that galleries show it. */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
