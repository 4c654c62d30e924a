/*
 * ByteWriter set up natively with a buffer size; -1 is passed when none is given.
 */
package exa.io2;

public class NullByteWriter extends ByteWriter {
  public NullByteWriter(long bufferSize) {
    init(bufferSize);
  }

  public NullByteWriter() {
    this(-1L);
  }

  private native void init(long bufferSize);
}
