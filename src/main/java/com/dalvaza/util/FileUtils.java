package com.dalvaza.util;

import java.io.File;

public class FileUtils {
    /** Deletes a file, or a directory with all its content; true when nothing is left. */
    public static boolean deleteFileOrDirectory(File path) {
        // null for a plain file or an unlistable directory, which ends the recursion.
        File[] children = path.listFiles();
        if (children != null) {
            for (File child : children) {
                // Failures inside are not checked here. They show up as the parent's delete
                // failing.
                deleteFileOrDirectory(child);
            }
        }
        // A path already gone also counts as deleted.
        return path.delete() || !path.exists();
    }

    /** Creates a directory and its parents; an unchecked exception when it is not there afterwards. */
    public static void safeMkdirsUnchecked(File dir) {
        // mkdirs returns false when the directory already exists, so only a missing directory is
        // an error.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new RuntimeException("Could not create directory " + dir.getAbsolutePath());
        }
    }
}
