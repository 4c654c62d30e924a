/*
 * Lists the available security packages as SSPIPackage records through one static native call.
 */
package com.dalvaza.ostools.windows;

import com.dalvaza.gni.GNI;

public class SSPI {
  public static native SSPIPackage[] getPackages();
  
  static {
    System.loadLibrary(GNI.getLibraryName("com.dalvaza.ostools.windows"));
  }
}
