/*
 * LZ4 compressing filter over a ByteWriter, with level and checksum flag handed to the superclass;
 * close calls release before the superclass close.
 */
package exa.io2;

import java.io.IOException;

/** The LZ4 compression writer */
class LZ4Writer extends CompressionWriter {
  public LZ4Writer(ByteWriter value, Compression.Level level, boolean checksum) {
    super(value, level, checksum);
  }

  @Override
  protected native void init(ByteWriter value, int level, boolean checksum);
  @Override
  protected native void release();

  @Override
  public void close()
  throws IOException {
    release();
    super.close();
  }
}
