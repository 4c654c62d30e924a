/*
 * Record of one filesystem change: its path, a kind code from the constants below, and the earlier
 * path for renames.
 */
package com.dalvaza.ostools;

/**
 * A filesystem event
 */
public class FileEvent {
  public final static int FILE_ADDED    = 0;
  public final static int FILE_REMOVED  = 1;
  public final static int FILE_MODIFIED = 2;
  public final static int FILE_RENAMED  = 3;
  
  public FileEvent() {
  }
  
  public String   path;
  public int      kind;
  public String   previousPath;  // For renamed paths
}
