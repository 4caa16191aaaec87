// Plain stand-in for the Umeng share SDK (com.umeng.socialize), which no package registry serves.
// Written from the app's callers: an image to share, from a file or the app's own icon.
package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

public class UMImage {

    public enum CompressStyle {
        SCALE,
        QUALITY
    }

    public CompressStyle compressStyle = CompressStyle.SCALE;
    private File file;

    public UMImage(Context context, File file) {
        this.file = file;
    }

    /**
     * The app's own icon.
     */
    public UMImage(Context context) {
    }

    /**
     * The image file, or null when the image is the app's icon.
     */
    public File asFileImage() {
        return file;
    }
}
