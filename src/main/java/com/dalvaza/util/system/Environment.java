/*
 * Native setters and getters for environment variables; both lock the class, so calls never
 * overlap.
 */
package com.dalvaza.util.system;

import com.dalvaza.gni.GNI;

/**
 * Accesses the environment variables.
 */
public class Environment {
    static {
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.util.system"));
    }

    public synchronized static native void set(final String name, final String value);

    public synchronized static native String get(final String name);
}
