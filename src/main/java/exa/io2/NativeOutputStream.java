/*
 * Lets native code write into a direct NIO buffer whose contents are drained to a Java
 * OutputStream through a channel built on it.
 */
package exa.io2;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

public class NativeOutputStream extends GNINativeObject implements Closeable, Flushable {

  static {
    System.loadLibrary(GNI.getLibraryName("exa.io2"));
  }

  public static final int defaultBufferSize = 65536;

  private OutputStream out;
  private WritableByteChannel channel;
  private java.nio.ByteBuffer buffer;

  public NativeOutputStream(OutputStream out, int bufferSize) {
    this.out = out;
    this.channel = Channels.newChannel(this.out);
    this.buffer = java.nio.ByteBuffer.allocateDirect(bufferSize);
    init(this.buffer);
  }

  public NativeOutputStream(OutputStream out) {
    this(out, defaultBufferSize);
  }

  @Override
  public void close()
  throws IOException {
    // Flushing comes first, while both the channel and the stream are still open.
    flush();
    channel.close();
    out.close();
  }

  @Override
  public void flush()
  throws IOException {
    // The native _flush runs before out.flush, so anything it writes through the channel is then
    // pushed by the stream flush.
    _flush();
    out.flush();
  }

  /**
   * Writes the first nbBytesWritten bytes of the buffer to the channel and clears it for reuse,
   * e.g. 100 sets the limit to 100 and writes bytes 0 to 99.
   */
  private void flush(int nbBytesWritten)
  throws IOException {
    buffer.limit(nbBytesWritten);
    channel.write(buffer);
    buffer.clear();
  }

  private native void _flush();
  private native void init(java.nio.ByteBuffer buffer);
}
