package com.dalvaza.util.system;

import com.dalvaza.gni.GNI;

public class AtExit {
    static {
        // Loads the native library named by GNI.getLibraryName; a load failure makes class
        // initialization fail.
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.util.system"));
    }

    /**
     * Call calback when exit() is invoked.
     * Usage:
     *   protected void finalize() {
     *      .... do whatever stuff is needed at exit ...
     *   }
     */
    public static native void register();
    
    /**
     * Remove a previously registered callback.
     */
    public static native void unregister();
}
