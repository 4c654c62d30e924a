/*
 * Reads string, integer and float values by key from INI data, loaded natively either from a file
 * path or from a ByteReader; close releases the native state.
 */
package exa.io2;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

import java.io.Closeable;

public class IniFileReader extends GNINativeObject implements Closeable {
  static {
    System.loadLibrary(GNI.getLibraryName("exa.io2"));
  }

  public IniFileReader(String file) {
    init(file);
  }
  
  public IniFileReader(ByteReader reader) {
    initFromReader(reader);
  }

  /**
   * These one-argument getters pass a null section to the native lookups.
   */
  public String getStringValue(String key) { return getStringValue(key, null); }
  public long getIntegerValue(String key) { return getIntegerValue(key, null); }
  public float getFloatValue(String key) { return getFloatValue(key, null); }

  public native String getStringValue(String key, String section);
  public native long getIntegerValue(String key, String section);
  public native float getFloatValue(String key, String section);

  private native void init(String file);
  private native void initFromReader(ByteReader reader);

  @Override
  public void close() { nativeFinalize(); }
}
