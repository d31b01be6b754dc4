package com.ixtefen.android.vodka.utils;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Deletes the file or directory with everything below it, going on past failures. Returns true
     * only when nothing is left.
     */
    public static boolean deleteRecursively(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        boolean ok = true;
        if (children != null) {
            for (File child : children) {
                ok &= deleteRecursively(child);
            }
        }
        return (file.delete() || !file.exists()) && ok;
    }
}
