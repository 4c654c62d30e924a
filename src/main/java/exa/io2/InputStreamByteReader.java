/*
 * Adapts a java.io.InputStream as a forward-only HighLevelByteReader: bytes are read into a 32 KiB
 * array and copied to the native side with fillBuffer, while seeking is refused and the position
 * is reported as -1.
 */
package exa.io2;

import java.io.IOException;
import java.io.InputStream;

final class InputStreamByteReader extends HighLevelByteReader {

  private InputStream stream;
  private byte[] buffer;
  private final int BUFFER_SIZE = 32 * 1024;

  InputStreamByteReader(InputStream stream) {
    initByteReader();
    this.stream = stream;
    this.buffer = new byte[BUFFER_SIZE];
  }

  @Override
  protected long backendRead(long len) throws Exception {
    long read = 0;
    int readThisLoop;
    // The requested length is narrowed to int, and the loop asks for at most BUFFER_SIZE per read,
    // e.g. 70000 asks for 32768, 32768, then 4464.
    int bytesLeft = (int)len;
    while (read < len) {
      readThisLoop = bytesLeft > buffer.length ? buffer.length : bytesLeft;
      long r = stream.read(buffer, 0, readThisLoop);
      // A return of -1 at end of stream, or 0, ends the loop, so the total can be less than len,
      // including 0.
      if(r <= 0) {
        break;
      }
      read += r;
      bytesLeft -= r;
      fillBuffer(buffer, 0, (int)r);
    }
    return read;
  }

  @Override
  protected boolean backendSeek(long offset) throws Exception {
    return false;
  }

  @Override
  protected boolean backendSeekTo(long pos) throws Exception {
    return false;
  }

  @Override
  protected long backendTell() throws Exception {
    return -1;
  }

  @Override
  public void close()
  throws IOException {
    try {
      super.close();
    } finally {
      // These fields are cleared even when the superclass close throws.
      buffer = null;
      stream = null;
    }
  }
}
