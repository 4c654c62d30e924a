/*
 * Defines a Deflate-decompressing input filter whose state is created and released in native code.
 */
package exa.io2;

import java.io.IOException;

class DeflateReader extends InputFilter
{
  public DeflateReader(ByteReader rd)
  { super(rd); }

  @Override
  protected native void init(ByteReader br);
  protected native void release();

  /**
   * Frees the native state before closing the filter.
   */
  @Override
  public void close() throws IOException {
    release();
    super.close();
  }
}
