package com.belribex.moe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Opens the system installer on a downloaded APK, and empties the folders the app writes into.
 */
public final class ApkInstaller {

    /**
     * Opens the installer on the APK at {@code path}. With an empty authority the file is handed
     * over as a file:// URI; otherwise through the FileProvider of that authority.
     */
    public static void install(String path, Activity activity, String authority) {
        File apk = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (TextUtils.isEmpty(authority)) {
            uri = Uri.fromFile(apk);
        } else {
            uri = FileProvider.getUriForFile(activity, authority, apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    /**
     * Deletes everything inside the folder, keeping the folder. Throws when the path is not an
     * existing folder.
     */
    public static void prepareDirectory(String path) throws IOException {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            throw new IOException(path + " is not a directory");
        }
        File[] children = dir.listFiles();
        if (children == null) {
            throw new IOException("Cannot list " + path);
        }
        for (File child : children) {
            FileDeleter.deleteFile(child.getPath());
        }
    }
}
