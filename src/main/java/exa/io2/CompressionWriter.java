/*
 * Serves as the base of the compressing writers. Its constructor passes the target writer up the
 * hierarchy, then calls the subclass's three-argument init with the numeric level and the CRC
 * flag.
 */
package exa.io2;

abstract class CompressionWriter extends OutputFilter
{
  CompressionWriter(ByteWriter bw, Compression.Level level, boolean withCRC)
  {
    super(bw);
    this.init(bw, level.val, withCRC);
  }

  /**
   * Left empty, so that setup happens in the three-argument init instead.
   */
  @Override
  protected void init(ByteWriter bw) {}
  protected abstract void init(ByteWriter bw, int level, boolean withCRC);
  protected abstract void release();
}
