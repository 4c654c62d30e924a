/*
 * Keeps a global collecting flag that is true once the native profiling library loads. start and
 * stop set it before calling native code, and domains and tasks check it before recording
 * anything.
 */
package com.dalvaza.profiling;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIObject;

/** Class to collect profiling tasks.<br>
 * 
 */

public class ProfilingCollection extends GNIObject{
    static private boolean collecting;
    static {
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.profiling"));
        collecting=true;
    }
    
    public static void start() {
        collecting=true;
        _start();
    }
    
    public static void stop() {
        collecting=false;
        _stop();
    }
    
    public static boolean isCollecting() {
        return collecting; 
    }
    
    
    public static native void _start();
    public static native void _stop();
    
}
