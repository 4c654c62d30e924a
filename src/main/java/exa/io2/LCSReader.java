/*
 * LCS decoding filter over another ByteReader; close frees native state through release before
 * closing the wrapped reader.
 */
package exa.io2;

import java.io.IOException;

/**
 * Lcs input filter
 */
class LCSReader extends InputFilter {
  public LCSReader(ByteReader rd) {
    super(rd);
  }

  @Override
  protected native void init(ByteReader value);
  protected native void release();

  @Override
  public void close()
  throws IOException {
    release();
    super.close();
  }
}
