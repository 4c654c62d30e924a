package com.dalvaza.util;

/** Where the global log service (public name /GL) of the directory answers. */
public class GlobalLogHelper {
    /**
     * volatile so that a URL set by one thread is seen by the others.
     */
    private static volatile String glUrl;

    public static void setGLUrl(String url) {
        glUrl = url;
    }
}
