/*
 * Java side of a native logger, whose library name comes from GNI for this package, with native
 * appender management and root setup.
 */
package com.dalvaza.log4ng;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIObject;

/**
 * GNI binding for Logger.
 *
 */
public class Logger extends GNIObject {
    static {
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.log4ng"));
    }

    public native void addAppender(Appender appender);
    public native void removeAllAppenders();

    protected native void initRoot();
}
