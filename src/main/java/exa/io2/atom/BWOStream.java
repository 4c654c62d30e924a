/*
 * Exposes a ByteWriter as a natively implemented FPOStream, holding a Java reference so the writer
 * stays reachable for native code. flush does nothing once closed.
 */
package exa.io2.atom;

import exa.io2.ByteWriter;

import java.io.IOException;

public class BWOStream extends FPOStream {
  protected ByteWriter bw;

  public BWOStream(ByteWriter bw) {
    init(bw);
    this.bw = bw; // keep a reference so we don't kill it
  }

  private native void init(ByteWriter bw);

  @Override
  public void close() throws IOException {
    if (bw != null) {
      bw.close();
      bw = null;
    }
    super.close();
  }

  @Override
  public void flush() throws IOException {
    if (bw != null) {
      bw.flush();
    }
  }
}
