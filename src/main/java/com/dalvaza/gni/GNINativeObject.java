/*
 * Base for objects whose native data is released by nativeFinalize. Finalization always calls it,
 * first logging when GNI_NATIVE_OBJECT_DEBUG is set and native data remains.
 */
package com.dalvaza.gni;

import org.apache.log4j.Logger;

public class GNINativeObject extends GNIObject {

    static {
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.gni"));
    }

    private static final boolean verbose = System.getenv("GNI_NATIVE_OBJECT_DEBUG") != null;
    private static final Logger _logger = Logger.getLogger("gni");

    public native void nativeFinalize();

    public native boolean isNativeNull();

    @Override
    protected void finalize() throws Throwable {
        if(verbose && !isNativeNull()) {
            _logger.debug(this.getClass().getName() + " nativeFinalize was not called");
        }
        this.nativeFinalize();
    }
}
