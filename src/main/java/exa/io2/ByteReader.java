/*
 * Reads binary data through native code: raw bytes into arrays or growable buffers, piping into a
 * ByteWriter, seeking, and typed values in three prefix groups, LE, BE and CE, each with plain,
 * padded and array forms. Instances come from fromStream, fromArray or ByteBuffer.getReader, and
 * the Java overloads only fill in default arguments before calling a native. stream() adapts a
 * reader to InputStream, and closing that stream closes the reader.
 */
package exa.io2;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

/**
 *  Binary I/O
 *  The reading twin of ByteWriter: reads go through a buffered C++ reader.
 *  readBytes fills what it is given unless the end is reached, and returns the count (0 at the end);
 *  typed reads throw EOFException at the end.
 */
public abstract class ByteReader extends GNINativeObject implements Closeable
{
  static {
    // Loads the native library when the class initializes, before any native method here can be
    // called.
    System.loadLibrary(GNI.getLibraryName("exa.io2"));
  }

  public final native int readBytes(byte[] b, int off, int len) throws IOException;
  /**
   * Reads from off to the end of the array; with a 10-byte array and off 4, len is 6.
   */
  public final int readBytes(byte[] b, int off) throws IOException {
    return readBytes(b, off, b.length-off);
  }
  /**
   * Tries to fill the whole array, starting at index 0.
   */
  public final int readBytes(byte[] b) throws IOException {
    return readBytes(b, 0, b.length);
  }
  /** Appends len bytes (fewer at the end) to a growable buffer. */
  public final native int readBuffer(ByteBuffer bb, int len) throws IOException;
  /**
   * Alias for readBuffer, so buffers and arrays share the readBytes name.
   */
  public final int readBytes(ByteBuffer bb, int len) throws IOException {
    return readBuffer(bb, len);
  }
  /** Copies up to max bytes into the writer, returns the count. */
  public final native long pipeBytes(ByteWriter bw, long max) throws IOException;
  /**
   * Long.MAX_VALUE serves as "no limit", so this copies until the reader runs out.
   */
  public final long pipeBytes(ByteWriter bw) throws IOException {
    return pipeBytes(bw, Long.MAX_VALUE);
  }

  /**
   * Current read position, usable with seekTo to return to a saved spot.
   */
  public final native long tell();

  /**
   * Native close; ByteReaderInputStream.close also comes here.
   */
  @Override	public native void close() throws IOException;

  public final native void seek(long offset) throws IOException;
  public final native void seekTo(long position) throws IOException;

  public final native short readRefShort() throws IOException;
  public final native int readRefInt() throws IOException;
  public final native long readRefLong() throws IOException;
  public final native short readSignedRefShort() throws IOException;
  public final native int readSignedRefInt() throws IOException;
  public final native long readSignedRefLong() throws IOException;

  /**
   * Little-endian group; like every typed read, it throws EOFException at the end instead of
   * returning a count.
   */
  public final native byte readLEByte() throws IOException;
  public final native short readLEShort() throws IOException;
  public final native int readLEInt() throws IOException;
  public final native float readLEFloat() throws IOException;
  public final native long readLELong() throws IOException;
  public final native double readLEDouble() throws IOException;
  public final native byte readPaddedLEByte(int size) throws IOException;
  public final native short readPaddedLEShort(int size) throws IOException;
  public final native int readPaddedLEInt(int size) throws IOException;
  public final native long readPaddedLELong(int size) throws IOException;
  public final native void readLEArrayByte(byte[] tab) throws IOException;
  public final native void readLEArrayShort(short[] tab) throws IOException;
  public final native void readLEArrayInt(int[] tab) throws IOException;
  public final native void readLEArrayFloat(float[] tab) throws IOException;
  public final native void readLEArrayLong(long[] tab) throws IOException;
  public final native void readLEArrayDouble(double[] tab) throws IOException;

  /**
   * Big-endian group, matching the LE methods one for one.
   */
  public final native byte readBEByte() throws IOException;
  public final native short readBEShort() throws IOException;
  public final native int readBEInt() throws IOException;
  public final native float readBEFloat() throws IOException;
  public final native long readBELong() throws IOException;
  public final native double readBEDouble() throws IOException;
  public final native byte readPaddedBEByte(int size) throws IOException;
  public final native short readPaddedBEShort(int size) throws IOException;
  public final native int readPaddedBEInt(int size) throws IOException;
  public final native long readPaddedBELong(int size) throws IOException;
  public final native void readBEArrayByte(byte[] tab) throws IOException;
  public final native void readBEArrayShort(short[] tab) throws IOException;
  public final native void readBEArrayInt(int[] tab) throws IOException;
  public final native void readBEArrayFloat(float[] tab) throws IOException;
  public final native void readBEArrayLong(long[] tab) throws IOException;
  public final native void readBEArrayDouble(double[] tab) throws IOException;

  /**
   * CE group, with the same method set as LE and BE.
   */
  public final native byte readCEByte() throws IOException;
  public final native short readCEShort() throws IOException;
  public final native int readCEInt() throws IOException;
  public final native float readCEFloat() throws IOException;
  public final native long readCELong() throws IOException;
  public final native double readCEDouble() throws IOException;
  public final native byte readPaddedCEByte(int size) throws IOException;
  public final native short readPaddedCEShort(int size) throws IOException;
  public final native int readPaddedCEInt(int size) throws IOException;
  public final native long readPaddedCELong(int size) throws IOException;
  public final native void readCEArrayByte(byte[] tab) throws IOException;
  public final native void readCEArrayShort(short[] tab) throws IOException;
  public final native void readCEArrayInt(int[] tab) throws IOException;
  public final native void readCEArrayFloat(float[] tab) throws IOException;
  public final native void readCEArrayLong(long[] tab) throws IOException;
  public final native void readCEArrayDouble(double[] tab) throws IOException;
  /**
   * A single byte has no byte order, and readByte simply delegates to the CE variant.
   */
  public final byte readByte() throws IOException {
    return readCEByte();
  }

  /**
   * Each call makes a new adapter over this same reader, so reads through the stream advance this
   * reader's position.
   */
  public final InputStream stream() {
    return new ByteReaderInputStream(this);
  }

  public static final ByteReader fromStream(InputStream is) {
    return new InputStreamByteReader(is);
  }

  public static final ByteReader fromArray(byte[] a) {
    return new FromArrayByteReader(a);
  }

  /**
   * Read and Sequential; Access.toInt turns this set into 1 << 0 | 1 << 6 = 65 for the natives.
   */
  public static final EnumSet<Access> DefaultFlags =
    EnumSet.of(Access.Read, Access.Sequential);
}
