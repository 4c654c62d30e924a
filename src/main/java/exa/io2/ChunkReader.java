/*
 * Defines a ByteReader that wraps another ByteReader, sets itself up natively from it, and lets
 * callers set a chunk size.
 */
package exa.io2;

import java.io.IOException;

public class ChunkReader extends ByteReader {

  public ChunkReader(ByteReader value) {
    // Stores the wrapped reader before init runs, so close can reach it later.
    this.br = value;

    this.init(br);
  }
  protected ByteReader br;

  protected native void init(ByteReader reader);
  public native void setChunk(long size);

  /**
   * Closes the wrapped reader first, then this reader.
   */
  @Override
  public void close() throws IOException {
    this.br.close();
    super.close();
  }

}
