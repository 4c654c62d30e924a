package exa.io2;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public class IniFileWriter extends GNINativeObject implements Closeable, Flushable {
  static {
    System.loadLibrary(GNI.getLibraryName("exa.io2"));
  }

  public IniFileWriter(String file) {
    init(file);
  }
  
  public IniFileWriter(ByteWriter writer) {
    // Assigned before native init so the writer is already referenced while native code holds it.
    this.writer = writer;
    initFromWriter(writer);
  }

  @Override
  public void close() { nativeFinalize(); }

  /**
   * init section without writing it in the file.
   * write section name on the first call to addValue().
   */
  public native boolean startSection(String key);
  
  /**
   * Each add method returns the native success flag. A preceding startSection decides which
   * section the value goes into.
   */
  public native boolean addStringValue(String key, String value);
  public native boolean addIntegerValue(String key, long value);
  public native boolean addFloatValue(String key, float value);
  
  @Override
  /**
   * flush only the ini file if it was created with a filename,
   * otherwise flush the underlying ByteWriter (if any)
   */
  public native void flush() throws IOException;

  private native void init(String file);
  private native void initFromWriter(ByteWriter writer);
  
  private ByteWriter writer; // prevent early garbaging
}
