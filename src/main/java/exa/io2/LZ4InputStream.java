/*
 * Exposes an InputStream's bytes, decoded by LZ4Reader, as a ByteReaderInputStream.
 */
package exa.io2;

import java.io.InputStream;

public class LZ4InputStream extends ByteReaderInputStream {
  public LZ4InputStream(InputStream is) {
    super(new LZ4Reader(ByteReader.fromStream(is)));
  }
}
