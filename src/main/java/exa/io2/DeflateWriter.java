/*
 * Defines a Deflate-compressing writer. Its native state is created through CompressionWriter's
 * call to init with the numeric level and the CRC flag.
 */
package exa.io2;

import java.io.IOException;

class DeflateWriter extends CompressionWriter
{
  public DeflateWriter(ByteWriter wr, Compression.Level level, boolean withCRC)
  {
    super(wr, level, withCRC);
  }

  @Override
  protected native void init(ByteWriter bw, int level, boolean withCRC);
  @Override
  protected native void release();

  /**
   * Frees the native state first, then closes the filter.
   */
  @Override
  public void close() throws IOException {
    release();
    super.close();
  }
}
