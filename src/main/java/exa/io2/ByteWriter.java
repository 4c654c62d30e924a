/*
 * Declares an abstract binary writer whose writes, positioning, flushing and closing are all done
 * in native code, which the static block loads when the class is initialized. The Java overloads
 * only fill in defaults (start offset, whole array, whole file, channel flush) and forward to the
 * native methods. Multi-byte values come in LE, BE and CE variants, each with single-value, padded
 * and array forms. stream() and fromStream() adapt between this type and java.io.OutputStream in
 * both directions.
 */
package exa.io2;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumSet;

/**
 *  Binary I/O
 *  The stream object is equivalent to a ByteReader object, but the methods
 *  are mainly WriteXXX* equivalent.
 */
public abstract class ByteWriter extends GNINativeObject implements Flushable, Closeable
{
  static {
    // Loads the native library that GNI names for "exa.io2", so the native methods below are bound
    // before any instance is used.
    System.loadLibrary(GNI.getLibraryName("exa.io2"));
  }
  
  public final native void writeBytes(byte[] b, int off, int len) throws IOException;
  /**
   * Writes from off to the end of b. For example, a 10-byte array with off 4 forwards len 6.
   */
  public final void writeBytes(byte[] b, int off) throws IOException {
    writeBytes(b, off, b.length-off);
  }
  /**
   * Writes the whole array by forwarding offset 0 and b.length.
   */
  public final void writeBytes(byte[] b) throws IOException {
    writeBytes(b, 0, b.length);
  }
  public final native void writeBuffer(ByteBuffer bb) throws IOException;
  /**
   * Forwards to writeBuffer. ByteBuffer here is the exa.io2 type of that name, because java.nio is
   * not imported.
   */
  public final void writeBytes(ByteBuffer bb) throws IOException {
    writeBuffer(bb);
  }
  public final native long writeFile(String path, long offset, long len) throws IOException;
  /**
   * Passes Long.MAX_VALUE, the largest long, as the length, so the length sets no practical limit
   * on the copy.
   */
  public final long writeFile(String path, long offset) throws IOException {
    return writeFile(path, offset, Long.MAX_VALUE);
  }
  /**
   * Same as the two-argument form, but starting at offset 0.
   */
  public final long writeFile(String path) throws IOException {
    return writeFile(path, 0L, Long.MAX_VALUE);
  }

  public native void flush(boolean doChannel) throws IOException;
  /**
   * Satisfies Flushable by calling flush(true). Passing false requires calling flush(boolean)
   * directly.
   */
  @Override public void flush() throws IOException {
    flush(true);
  }

  public final native void sync() throws IOException;

  public final native long tell();

  @Override	public native void close() throws IOException;

  public final native void seek(long offset) throws IOException;
  public final native void seekTo(long position) throws IOException;

  public final native int writeRefShort(short val) throws IOException;
  public final native int writeRefInt(int val) throws IOException;
  public final native int writeRefLong(long val) throws IOException;
  public final native int writeSignedRefShort(short val) throws IOException;
  public final native int writeSignedRefInt(int val) throws IOException;
  public final native int writeSignedRefLong(long val) throws IOException;

  public final native void writeLEByte(byte val) throws IOException;
  public final native void writeLEShort(short val) throws IOException;
  public final native void writeLEInt(int val) throws IOException;
  public final native void writeLEFloat(float val) throws IOException;
  public final native void writeLELong(long val) throws IOException;
  public final native void writeLEDouble(double val) throws IOException;
  public final native void writePaddedLEByte(byte val, int size) throws IOException;
  public final native void writePaddedLEShort(short val, int size) throws IOException;
  public final native void writePaddedLEInt(int val, int size) throws IOException;
  public final native void writePaddedLELong(long val, int size) throws IOException;
  public final native void writeLEArrayByte(byte[] tab) throws IOException;
  public final native void writeLEArrayShort(short[] tab) throws IOException;
  public final native void writeLEArrayInt(int[] tab) throws IOException;
  public final native void writeLEArrayFloat(float[] tab) throws IOException;
  public final native void writeLEArrayLong(long[] tab) throws IOException;
  public final native void writeLEArrayDouble(double[] tab) throws IOException;

  public final native void writeBEByte(byte val) throws IOException;
  public final native void writeBEShort(short val) throws IOException;
  public final native void writeBEInt(int val) throws IOException;
  public final native void writeBEFloat(float val) throws IOException;
  public final native void writeBELong(long val) throws IOException;
  public final native void writeBEDouble(double val) throws IOException;
  public final native void writePaddedBEByte(byte val, int size) throws IOException;
  public final native void writePaddedBEShort(short val, int size) throws IOException;
  public final native void writePaddedBEInt(int val, int size) throws IOException;
  public final native void writePaddedBELong(long val, int size) throws IOException;
  public final native void writeBEArrayByte(byte[] tab) throws IOException;
  public final native void writeBEArrayShort(short[] tab) throws IOException;
  public final native void writeBEArrayInt(int[] tab) throws IOException;
  public final native void writeBEArrayFloat(float[] tab) throws IOException;
  public final native void writeBEArrayLong(long[] tab) throws IOException;
  public final native void writeBEArrayDouble(double[] tab) throws IOException;

  public final native void writeCEByte(byte val) throws IOException;
  public final native void writeCEShort(short val) throws IOException;
  public final native void writeCEInt(int val) throws IOException;
  public final native void writeCEFloat(float val) throws IOException;
  public final native void writeCELong(long val) throws IOException;
  public final native void writeCEDouble(double val) throws IOException;
  public final native void writePaddedCEByte(byte val, int size) throws IOException;
  public final native void writePaddedCEShort(short val, int size) throws IOException;
  public final native void writePaddedCEInt(int val, int size) throws IOException;
  public final native void writePaddedCELong(long val, int size) throws IOException;
  public final native void writeCEArrayByte(byte[] tab) throws IOException;
  public final native void writeCEArrayShort(short[] tab) throws IOException;
  public final native void writeCEArrayInt(int[] tab) throws IOException;
  public final native void writeCEArrayFloat(float[] tab) throws IOException;
  public final native void writeCEArrayLong(long[] tab) throws IOException;
  public final native void writeCEArrayDouble(double[] tab) throws IOException;
  /**
   * Forwards to the CE variant. A single byte has no byte order to choose.
   */
  public final void writeByte(byte b) throws IOException {
    writeCEByte(b);
  }

  /**
   * Each call builds a new ByteWriterOutputStream around this writer. Closing that stream also
   * closes this writer.
   */
  public final OutputStream stream() {
    return new ByteWriterOutputStream(this);
  }

  /**
   * Wraps the given OutputStream in an OutputStreamByteWriter, so byte-writer calls reach it.
   */
  public static final ByteWriter fromStream(OutputStream os) {
    return new OutputStreamByteWriter(os);
  }

  /**
   * Default access flags used for writing: create, write, append and sequential.
   */
  public static final EnumSet<Access> DefaultFlags =
    EnumSet.of(Access.Create, Access.Write, Access.Append, Access.Sequential);
}
