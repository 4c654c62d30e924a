/*
 * Exposes a ByteReader as a natively implemented FPIStream; the field keeps the reader reachable
 * while native code uses it. reset rewinds the reader to offset 0.
 */
package exa.io2.atom;

import exa.io2.ByteReader;

import java.io.IOException;

public class BRIStream extends FPIStream {
  protected ByteReader br;

  public BRIStream(ByteReader br) {
    init(br);
    this.br = br; // keep a reference so we don't kill it
  }

  private native void init(ByteReader br);

  @Override
  public void close() throws IOException {
    // Nulling the field makes later close calls skip the reader.
    if (br != null) {
      br.close();
      br = null;
    }
    super.close();
  }

  @Override
  public void reset() throws IOException {
    br.seekTo(0);
  }
}
