package exa.io2.atom;

import javax.annotation.Nonnull;

/**
 * This on-heap object contains a buffer, and keyOffset/keyLen,
 * valueOffset/valueLen as well as a flag indicating whether the value
 * was deleted.
 */
public class BatchKV {
  @Nonnull
  public final byte[] buf;
  /** KV key offsetInBuffer */
  public int keyOffset;
  /** KV key length in bytes */
  public int keyLen;
  /** KV value offsetInBuffer */
  public int valueOffset;
  /** KV value length in bytes */
  public int valueLen;
  /** True if the value was removed. */
  public boolean deleted;

  public BatchKV(@Nonnull byte[] buf) {
    assert buf != null;

    this.buf = buf;
    // -1 marks a field not yet set. A deleted entry keeps both value fields at -1.
    keyLen = -1;
    keyOffset = -1;
    valueLen = -1;
    valueOffset = -1;
    deleted = false;
  }
}
