/*
 * Declares native entry points into a library that is loaded once when the class initializes: a
 * version query and the setup of a CephWormFS from a file system name, rados strings and monitors.
 */
package exa.io2.fs.ceph;

import com.dalvaza.gni.GNI;

import exa.io2.fs.CephWormFS;

import java.io.IOException;

public class NativeBackend {
  static {
    System.loadLibrary(GNI.getLibraryName("exa.io2.fs.ceph"));
  }

  public static boolean isSupported() {
    return true;
  }

  public static native String getVersion(int[] version);

  public static String getVersion() {
    return getVersion(null);
  }

  public static native void initWormFS(CephWormFS fs, String fsName, String rados[], String monitors, boolean shareConnection) throws IOException;
}
