/*
 * Sends HighLevelByteWriter output to a java.io.OutputStream: writes and flushes pass straight
 * through, seeking is refused, position is reported as -1 and sync just returns true.
 */
package exa.io2;

import java.io.OutputStream;

class OutputStreamByteWriter extends HighLevelByteWriter {

  private final OutputStream stream;

  OutputStreamByteWriter(OutputStream os) {
    // The stream is set before initByteWriter runs the native setup.
    stream = os;
    initByteWriter();
  }

  @Override
  protected long backendWrite(byte[] buf, int len) throws Exception {
    stream.write(buf, 0, len);
    // The whole length is reported as written, since OutputStream.write either writes every byte
    // or throws.
    return len;
  }

  @Override
  protected long backendTell() throws Exception {
    return -1;
  }

  @Override
  protected boolean backendSeek(long pos) throws Exception {
    return false;
  }

  @Override
  protected boolean backendSeekTo(long pos) throws Exception {
    return false;
  }

  @Override
  protected boolean backendFlush() throws Exception {
    stream.flush();
    return true;
  }

  @Override
  protected boolean backendSync() throws Exception {
    return true;
  }
}
