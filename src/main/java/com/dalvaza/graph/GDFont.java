/*
 * Wraps native fonts chosen by small integer ids, and offers five preset fonts plus native queries
 * for their pixel width and height.
 */
package com.dalvaza.graph;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIObject;

/**
 * libgd font loading/informations.
 */

public class GDFont extends GNIObject{
  static{
    // Runs before the preset fields below because static initializers execute in textual order, so
    // their native init calls find the library loaded.
    System.loadLibrary(GNI.getLibraryName("com.dalvaza.graph"));
  }
  public static final GDFont	giant =			new GDFont(1);
  public static final GDFont	large =			new GDFont(2);
  public static final GDFont	mediumBold =	new GDFont(3);
  public static final GDFont	small =			new GDFont(4);
  public static final GDFont	tiny =			new GDFont(5);

  public native int getWidth();
  public native int getHeight();

  public GDFont(int id){
    try{
      // Exceptions from init are printed to stderr and swallowed, so the constructor still returns
      // normally.
      init(id);
    }catch(Exception e){
      System.err.println("** gd font init: "+e);
    }
  }

  private native void init(int size);
}
