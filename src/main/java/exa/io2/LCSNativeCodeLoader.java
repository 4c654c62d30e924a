/*
 * Tries once, when the class loads, to load the jniexaio2 library, logging a warning instead of
 * failing when it is missing; isNativeCodeLoaded reports the outcome.
 */
package exa.io2;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LCSNativeCodeLoader {
  private static final Log LOG = LogFactory.getLog(LCSNativeCodeLoader.class.getName());
  
  private static boolean nativeCodeLoaded = false;
  
  static {
    try {
      System.loadLibrary("jniexaio2");
      nativeCodeLoaded = true;
    } catch (UnsatisfiedLinkError ex) {
      LOG.warn("LCS native library is not available");
    }
  }

  /**
   * Returns true only if the LCS native library was loaded.
   */
  public static boolean isNativeCodeLoaded() {
    return nativeCodeLoaded;
  }
}
