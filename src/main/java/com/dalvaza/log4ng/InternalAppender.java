/*
 * A package-private handle on a native appender: init creates the native side, append forwards one
 * record, and close releases it through nativeFinalize.
 */
package com.dalvaza.log4ng;

import com.dalvaza.gni.GNINativeObject;

import java.io.Closeable;

class InternalAppender extends GNINativeObject implements Closeable {
    InternalAppender() {
    	init();
    }

    private native void init();
    native void append(long timestamp, int level, String logger, String thread, String message);

    @Override
    public void close() {
    	nativeFinalize();
    }
}
