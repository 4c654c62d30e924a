package com.dalvaza.gni;

import java.io.File;
import java.io.IOException;

public class GNI {
    
    /**
     * Returns library name from a package name
     * @param packageName The package name
     * @return The corresponding library name
     */
    public static String getLibraryName(String packageName) {
        // Dots are removed and "jni" is prefixed, so "com.dalvaza.gni" becomes "jnicomdalvazagni".
        return "jni" + packageName.replaceAll("\\.", "");
    }

    /**
     * Loads JNI library
     * @param packageName The package of the library
     */
    @Deprecated
    public static void load(String packageName) {
        System.loadLibrary(getLibraryName(packageName));
    }
    
    /**
     * Returns unsigned byte from an int value
     * @param value An int in [0..255]
     * @return An unsigned byte
     * @throws IllegalArgumentException if value is 256 or more
     */
    public static byte toUByte(int value) throws IllegalArgumentException {
        // Only the upper bound is checked; a negative value goes straight through the cast.
        if (value >= 256) {
            throw new IllegalArgumentException("Only value in [0..255] can be converted to ubyte");
            
        }
        if (value <= 127) {
            return (byte) value;
        }
        // For example, 200 becomes -56.
        return (byte) (value - 256);
    }
    
    /**
     * Returns an int in [0..255] from an unsigned byte
     * @param value An unsigned byte in [-128..127]
     * @return The corresponding int value in [0..255]
     */
    public static int fromUByte(byte value) {
        if (value < 0) {
            // For example, -56 becomes 200.
            return value + 256;
        }
        return value;
    }

    /**
     * Deletes a folder tree, including the folder itself
     */
    public static void deleteDir(File path) throws IOException {
        if (path.isDirectory()) {
            File children[] = path.listFiles();

            for (File child : children) {
                if (child.isFile()) {
                    if (!child.delete()) {
                        throw new IOException("Could not delete "
                                + child.getCanonicalPath());
                    }
                } else {
                    // Anything that is not a plain file is recursed into, and the first failed
                    // delete stops the walk with part of the tree already gone.
                    deleteDir(child);
                }
            }
        }
        if (!path.delete()) {
            throw new IOException("Could not delete " + path.getCanonicalPath());
        }
    }

    /**
     * Sleep a given amount of time
     * @param time Number of milliseconds
     */
    public static void sleep(int time) {
        try {
            // An interrupt ends the sleep early without any exception reaching the caller.
            Thread.sleep(time);
        } catch (InterruptedException ie) {
        }
    }

    /**
     * Sleep 10 milliseconds
     * @see #sleep(int)
     */
    public static void sleep() {
        sleep(10);
    }
}
