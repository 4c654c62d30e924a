package com.dalvaza.gds.service;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

/**
 * All behaviour is native, in the library loaded below.
 */
abstract class RegionBucketDispatcher extends GNINativeObject {
    public native long dispatch(byte[] key);

    /** Load the library once when the class is loaded */
    static {
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.gds.service"));
    }

}
