/*
 * LZ4 decoding filter over another ByteReader; close frees native state through release before
 * closing the wrapped reader.
 */
package exa.io2;

import java.io.IOException;

/**
 * LZ4 input filter
 */
class LZ4Reader extends InputFilter {
  public LZ4Reader(ByteReader rd) {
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
