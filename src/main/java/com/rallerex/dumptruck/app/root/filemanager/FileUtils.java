package com.rallerex.dumptruck.app.root.filemanager;

import android.net.Uri;

import java.io.File;

/**
 * File helpers of the file picker.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * Returns the file a file: URI (or a URI without scheme) points at; null for a null URI or
     * another scheme.
     */
    public static File getFile(Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme != null && !scheme.equals("file")) {
            return null;
        }
        String path = uri.getPath();
        return path != null ? new File(path) : null;
    }

    /**
     * Returns the file of this name in this folder; null when either is null.
     */
    public static File getFile(String curdir, String file) {
        if (curdir == null || file == null) {
            return null;
        }
        return new File(curdir, file);
    }

    /**
     * Returns the folder itself for a folder, otherwise the folder the file is in. A bare file
     * name without a parent gives the current folder ("").
     */
    public static File getPathWithoutFilename(File file) {
        if (file.isDirectory()) {
            return file;
        }
        File parent = file.getParentFile();
        return parent != null ? parent : new File("");
    }
}
