/*
 * Native calls that connect to a remote share with a username and password, and cancel a
 * connection by the same remote path.
 */
package com.dalvaza.ostools.windows;

import com.dalvaza.gni.GNI;

public class WNetConnection {
    public native void connectToShare(String remotePath, String username, String password);
    public native void cancelConnectToShare(String remotePath);
    
    static {
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.ostools.windows"));
    }
}
