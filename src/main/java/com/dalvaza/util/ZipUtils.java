/*
 * Writes a directory tree into a zip file. Entries are named by their path below dir, optionally
 * with dir's own name in front.
 */
package com.dalvaza.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * Zips the files of a directory, recursively, keeping those the filter accepts.
     * @param withDirName entries start with the directory's own name when true
     */
    public static void createZip(File dir, File zip, boolean withDirName, FilenameFilter filter) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // E.g. dir "logs" with withDirName true gives entries like "logs/a.txt"; with false,
            // "a.txt".
            add(out, dir, withDirName ? dir.getName() + "/" : "", filter);
        }
    }

    private static void add(ZipOutputStream out, File dir, String prefix, FilenameFilter filter) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            // listFiles returns null when dir is not a directory or cannot be read.
            throw new IOException("Cannot list " + dir);
        }
        for (File child : children) {
            // The filter also sees directories, so rejecting a directory name skips its whole
            // subtree. A null filter keeps every file.
            if (filter != null && !filter.accept(dir, child.getName())) {
                continue;
            }
            if (child.isDirectory()) {
                add(out, child, prefix + child.getName() + "/", filter);
            } else {
                // Directories get no entries of their own, so an empty directory does not appear
                // in the zip.
                out.putNextEntry(new ZipEntry(prefix + child.getName()));
                Files.copy(child.toPath(), out);
                out.closeEntry();
            }
        }
    }
}
