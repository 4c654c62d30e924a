/*
 * Java handle to a native stopwatch from jnicomdalvazautil: init sets it up with an optional
 * reference time, and finalize calls destroy when the object is collected.
 */
package com.dalvaza.util;

import com.dalvaza.gni.GNIObject;

public class StopWatch extends GNIObject {
    static {
        System.loadLibrary("jnicomdalvazautil");
    }
    public StopWatch() { 
        this.init(0);        
    }
    public StopWatch(long refTime) {
        this.init(refTime);        
    }
    private native void init(long refTime);
    public native String header();
    public native void destroy();
    public native long total();
    
    @Override
    protected void finalize() {
        destroy();
    }
}
