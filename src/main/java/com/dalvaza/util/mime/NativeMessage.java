package com.dalvaza.util.mime;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIObject;

/**
 * Message management.
 */
public class NativeMessage extends GNIObject {
  /** Get a parsed message */
  public native Message getMessage();

  static {
    // Must load before getMessage is called.
    System.loadLibrary(GNI.getLibraryName("com.dalvaza.util.mime"));
  }

}
