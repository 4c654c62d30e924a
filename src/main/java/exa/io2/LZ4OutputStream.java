/*
 * Wraps an OutputStream in an LZ4Writer at Fast level with checksum enabled.
 */
package exa.io2;

import java.io.OutputStream;

public class LZ4OutputStream extends CompressedOutputStream {
  public LZ4OutputStream(OutputStream os) {
    super(new LZ4Writer(ByteWriter.fromStream(os), Compression.Level.Fast, true));
  }
}
