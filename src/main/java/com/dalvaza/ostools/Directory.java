/*
 * Lists the entries of a directory through a native cursor that init opens, hasMoreElements and
 * nextElement advance, and close releases. The object is its own iterator and enumeration, so it
 * can be walked once and should be closed after use; finalize calls close as a fallback.
 */
package com.dalvaza.ostools;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class Directory
  extends com.dalvaza.gni.GNIObject
  implements Iterable<String>, Iterator<String>, Enumeration<String>,
             Closeable
{
  /**
   * Returns this object, not a fresh cursor, so a second loop resumes where the first one stopped.
   */
  public Iterator<String> iterator() { return this; }
  public native boolean hasMoreElements();
  public native String nextElement() throws NoSuchElementException;
  public boolean hasNext() { return hasMoreElements(); }
  public String next() { return nextElement(); }
  public void remove() {
    throw new UnsupportedOperationException();
  }
  public native void close();
  protected native void init(String filename);

  public Directory(String filename) throws IOException {
    super();
    init(filename);
  }
  public Directory(File file) throws IOException {
    super();
    init(file.getAbsolutePath());
  }

  protected void finalize() { close(); }

  static {
    System.loadLibrary(com.dalvaza.gni.GNI.getLibraryName("com.dalvaza.ostools"));
  }

  public static void main(String[] args) throws IOException {
    Directory dir = new Directory(args[0]);
    try {
      for (String file : dir)
        System.out.println(file);
    } finally {
      if (dir != null)
        dir.close();
    }
  }
}
