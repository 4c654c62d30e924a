/*
 * Exposes an InputStream's bytes, decoded by LCSReader, as a ByteReaderInputStream.
 */
package exa.io2;

import java.io.InputStream;

public class LCSInputStream extends ByteReaderInputStream {
  public LCSInputStream(InputStream is) {
    super(new LCSReader(ByteReader.fromStream(is)));
  }
}
