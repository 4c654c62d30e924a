/*
 * LCS compressing filter over a ByteWriter, set up natively with the fingerprint size, the
 * method's ordinal and the level's value.
 */
package exa.io2;

import java.io.IOException;

/** The Lcs compression writer */
class LCSWriter extends CompressionWriter {
  public LCSWriter(ByteWriter value, int fingerPrintSize, Compression method, Compression.Level level) {
    super(value, level, false);
    init(value, fingerPrintSize, method.ordinal(), level.val);
  }
  
  public LCSWriter(ByteWriter value, int fingerPrintSize) {
    this(value, fingerPrintSize, Compression.FastLZ, Compression.Level.Normal);
  }

  protected native void init(ByteWriter value, int fingerPrintSize, int method, int level);
  @Override
  protected void init(ByteWriter value, int level, boolean crc32) { }
  @Override
  protected native void release();

  @Override
  public void close()
  throws IOException {
    release();
    super.close();
  }
}
