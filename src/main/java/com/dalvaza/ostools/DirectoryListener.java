package com.dalvaza.ostools;

import java.io.File;
import java.io.IOException;

public class DirectoryListener extends com.dalvaza.gni.GNIObject {
  /**
   * Check the availability of the directory spy.
   *
   * @return true if directory spy is available, false otherwise.
   */
  public static native boolean isAvailable();

  /**
   * Subdirectories are watched by default.
   */
  public DirectoryListener(File directory) throws IOException {
    this(directory, true);
  }

  /**
   * Create a directory spy.
   *
   * @param directory Directory to watch
   * @param recursive True if you want all modifications in subdirectories
   * to be reported, false for just the directory itself to be watched.
   * @throws IOException if the directory spy cannot be initialized
   */
  public DirectoryListener(File directory, boolean recursive) throws IOException {
    super();
    path = directory;
    // init gets the path exactly as given to File, not made absolute.
    init(path.getPath(), recursive);
  }

  public DirectoryListener(String pathname) throws IOException {
    this(pathname, true);
  }

  public DirectoryListener(String pathname, boolean recursive) throws IOException {
    this(new File(pathname), recursive);
  }

  public File getPath() {
    return path;
  }

  /**
   * Get the list of all events since last call to readEvents().
   *
   * @param timeout Maximum time wait, in milliseconds
   * @return a list of filesystem events
   * @throws IOException in case of an error
   */
  public native FileEvent[] readEvents(long timeout) throws IOException;

  /**
   * Get the list of all events since last call to readEvents(), with a timeout of -1.
   *
   * @return a list of filesystem events
   * @throws IOException in case of an error
   */
  public FileEvent[] readEvents() throws IOException {
    // -1 is handed to the native call unchanged. The native side decides what a negative timeout
    // means.
    return readEvents(-1);
  }
  /**
   * Stops watching.
   */
  public native void close();

  protected native void init(String pathname, boolean recursive);

  /**
   * Watching stops at collection whether or not close was already called, so a caller must keep a
   * reference while events are wanted.
   */
  protected void finalize() {
    close();
  }

  /**
   * Set once at construction. getPath returns this same File object.
   */
  protected final File path;

  static {
    System.loadLibrary(com.dalvaza.gni.GNI.getLibraryName("com.dalvaza.ostools"));
  }
}
