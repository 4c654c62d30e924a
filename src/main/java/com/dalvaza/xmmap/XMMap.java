/*
 * Loads this package's native library when the class initializes and exposes statistics gathered
 * by native code; the no-argument getStats requests the detailed form.
 */
package com.dalvaza.xmmap;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;
import com.dalvaza.xmmap.messages.XMMapStats;

public class XMMap extends GNINativeObject
{

    static
    {
        System.loadLibrary( GNI.getLibraryName( "com.dalvaza.xmmap" ) );
    }

    public static XMMapStats getStats()
    {
        return getStats( true );
    }

    public static native XMMapStats getStats( boolean detailed );
}
