package com.dalvaza.mimedetect;

import com.dalvaza.gni.GNI;

/**
   Contains MIME tools.
  */
public class MIMETools {
  
  /** Returns true if mime is a successor of parent */
  /** @param mime a mime type */
  /** @param parent a mime type */
  public native static boolean mimeIsDerived(String mime, String parent);
  
  /** Returns the MIME corresponding to the filename */
  public native static String getFilenameMime(String filename);
  
  /**
   * Returns the filetype (dal name) of a mime. For instance, "text/html" will return "HTML"
   * Returns an empty string if type not found.
   */
  public native static String getFileTypeOfMime(String mime);
  
  static { System.loadLibrary(GNI.getLibraryName("com.dalvaza.mimedetect")); }
}
