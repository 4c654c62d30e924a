package exa.io2.fs;

import com.dalvaza.gni.GNI;

/** This class provides some utilities to mount a WormFS (generally an aggregated WormFS),
 * to allow manual access through a real file system (thanks to fuse) */
public class WormFSMountPoint {
  private static final String defaultTip = "You can use the `fusermount -u' command to unmount it.";
  /**
   * The "$TIP" placeholder is split in the source so that only the replace in mount() fills it.
   */
  private static final String overlayHeaderTemplate =
      "# This directory is a mounted aggregated WORM (write once, read many) file system.\n" +
      "# $" + "TIP\n" +
      "# This feature only works on Linux and requires the FUSE library.\n\n";

  static {
    // Loaded when the class initializes; if the native library is missing, first use of this class
    // fails.
    System.loadLibrary(GNI.getLibraryName("exa.io2.fs"));
  }

  /** Returns true if the library (used for mounting, fuse by example) is available for mounting. */
  public static native boolean canMount();

  /**
   * Mount the selected directory with the filesystem based on the given fs.
   * @param fs A previously opened WormFS
   * @param path Path to mount point (directory)
   * @param tip a message inserted in the mount header
   * @param flat true to mount using raw flat mode, false to mount directories and files of an aggregated WormFS
   * @param detach true to detach the mount
   */
  public static void mount(WormFS fs, String path, String tip, boolean flat, boolean detach) {
    // Hierarchical mounting is only possible for an AggregatedWormFS; any other WormFS is always
    // mounted flat. A null tip makes String.replace throw NullPointerException.
    mountNative(fs, path, overlayHeaderTemplate.replace("$" + "TIP", tip), !flat && fs instanceof AggregatedWormFS, detach);
  }

  /** Mount the selected directory with the filesystem based on the given fs.
   * @see #mount(WormFS, String, String, boolean, boolean)
   */
  public static void mount(WormFS fs, String path, String tip, boolean flat) {
    mount(fs, path, tip, flat, false);
  }

  /** Mount the selected directory with the filesystem based on the given fs.
   * @see #mount(WormFS, String, String, boolean, boolean)
   */
  public static void mount(WormFS fs, String path, String tip) {
    mount(fs, path, tip, false);
  }

  /** Mount the selected directory with the filesystem based on the given fs.
   * @see #mount(WormFS, String, String, boolean, boolean)
   */
  public static void mount(WormFS fs, String path, boolean flat, boolean detach) {
    // With no tip given, the header explains how to unmount with fusermount.
    mount(fs, path, defaultTip, flat, detach);
  }

  /** Mount the selected directory with the filesystem based on the given fs.
   * @see #mount(WormFS, String, String, boolean, boolean)
   */
  public static void mount(WormFS fs, String path, boolean flat) {
    mount(fs, path, defaultTip, flat);
  }

  /** Mount the selected directory with the filesystem based on the given fs.
   * @see #mount(WormFS, String, String, boolean, boolean)
   */
  public static void mount(WormFS fs, String path) {
    mount(fs, path, defaultTip);
  }

  /** Unmount the selected directory.
   * @param path Path to mount point (directory)
   */
  public static native void unmount(String path);

  private static native void mountNative(WormFS fs, String path, String header, boolean hierarchical, boolean detach);
}
