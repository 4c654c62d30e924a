package exa.io2;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

import java.io.IOException;

/**
 * A buffer of bytes held by C++ (growable, over a Java array, a mapped file, a direct NIO buffer, ...).
 */
public abstract class ByteBuffer extends GNINativeObject
{
  static {
    // Loads the natives before any native method of this class or its subclasses can run.
    System.loadLibrary(GNI.getLibraryName("exa.io2"));
  }

  public native long length();

  /**
   * Frees the native buffer now through nativeFinalize instead of waiting for finalization.
   */
  public void destroy() {
    nativeFinalize();
  }

  /** A reader over the bytes of this buffer. */
  public ByteReader getReader() {
    return new Reader(this);
  }

  /** The file's bytes, mapped in memory. */
  public static ByteBuffer fromFile(String filename) throws IOException {
    return new MMapBuffer(filename);
  }

  /**
   * Never visible outside this class. getReader is the only way to obtain one.
   */
  private static final class Reader extends ByteReader {
    @SuppressWarnings("unused")
    private final ByteBuffer buffer; // keeps the buffer alive while it is read

    Reader(ByteBuffer buffer) {
      this.buffer = buffer;
      init(buffer);
    }

    private native void init(ByteBuffer buffer);
  }
}
