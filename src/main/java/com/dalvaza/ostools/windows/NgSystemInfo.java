/*
 * Static native queries for the processor count, physical memory and a filled MemoryInfos
 * snapshot, backed by the shared native library loaded on class initialization.
 */
package com.dalvaza.ostools.windows;

import com.dalvaza.gni.GNI;

public abstract class NgSystemInfo {
    public static native int getNbProcessors();

    public static native long getPhysicalMemory();

    public static native MemoryInfos getMemoryInfos();

    static {
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.ostools.windows"));
    }
}
