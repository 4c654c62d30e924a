/*
 * Checks that a GNINativeObject built without a native part reports it as null both before and
 * after nativeFinalize.
 */
package com.dalvaza.gni;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GNINativeObjectTest {
    @Test
    public void objectWithoutNativePartStaysNullAfterFinalize() {
        GNINativeObject o = new GNINativeObject();
        assertTrue(o.isNativeNull());
        o.nativeFinalize();
        assertTrue(o.isNativeNull());
    }
}
