package com.belribex.moe;

import java.io.File;

/**
 * Deletes a file, or a folder with everything in it.
 */
public final class FileDeleter {

    /** Returns whether the path is gone; a path that does not exist counts as deleted. */
    public static boolean deleteFile(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
