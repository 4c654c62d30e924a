/*
 * Thin Java front for a native builder: the constructor passes the output string to native code,
 * and later calls insert shared buffers, close, and report errors and sizes.
 */
package com.dalvaza.ds.fsm;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIDestroyable;
import com.dalvaza.util.buffer.SharedBuffer;

public class HashAutomatonBuilder extends GNIDestroyable {
  static {
    // Loading in the static initializer ensures the native library is present before any native
    // method below runs.
    System.loadLibrary (GNI.getLibraryName("com.dalvaza.ds.fsm"));
  }

  public HashAutomatonBuilder(String output) {
    initNative(output);
  }

  public native void     initNative(String output);
  public native boolean  close();
  public native String   error();
  public native boolean  insert(SharedBuffer buffer);
  public native long     wc();
  public native long     memoryFootprint();
}
