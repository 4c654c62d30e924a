/*
 * Exposes the operating system version through native calls and prints it when run; the native
 * library is loaded once when the class initializes.
 */
package com.dalvaza.ostools;

public class Kernel {
  static {
    System.loadLibrary(com.dalvaza.gni.GNI.getLibraryName("com.dalvaza.ostools"));
  }

  public static native int versionMajor();
  public static native int versionMinor();
  public static native String version();

  public static void main(String args[]) {
    System.err.println("Operating system version: "
                     + Integer.toString(versionMajor()) + "."
                     + Integer.toString(versionMinor()) + " (" + version() + ")");
  }
}
