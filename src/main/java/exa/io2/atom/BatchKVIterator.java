/*
 * Iterates key-value records that FPIStream.fetchKVs packs into buf in batches. Each batch is
 * copied into bufArr, and every BatchKV returned indexes that array by offset. A new batch is
 * fetched only when readKVCount reaches fetchKVCount, and an empty batch ends iteration for good.
 * All returned BatchKV objects share bufArr, so the next fetch overwrites their bytes.
 */
package exa.io2.atom;

import com.dalvaza.util.CloseableIterator;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.log4j.Logger;

public class BatchKVIterator implements CloseableIterator<BatchKV> {
  @Nonnull
  private final Logger logger;

  @Nullable
  private FPIStream in;
  @Nonnull
  private final ByteBuffer buf;
  @Nonnull
  private byte[] bufArr;
  @Nullable
  private BatchKV next;
  /**
   * When readKVCount == fetchKVCount, a new batch of KV have to be
   * fetched from in.
   */

  /** Number of KVs fetched by the last call to fetchKVs. */
  private int fetchKVCount = Integer.MIN_VALUE;
  /** Number of KVs read from the current batch */
  private int readKVCount = Integer.MIN_VALUE;

  public BatchKVIterator(@Nonnull Logger logger,
                         @Nonnull FPIStream in,
                         @Nonnull ByteBuffer buf,
                         @Nonnull byte[] bufArr) {
    assert logger != null: "Logger can't be null";
    assert in != null: "FPIStream can't be null";
    assert buf != null: "Buffer can't be null";

    this.logger = logger;
    this.in = in;
    this.buf = Preconditions.checkNotNull(buf);
    this.buf.position(this.buf.limit());
    this.bufArr = Preconditions.checkNotNull(bufArr);
    next = null;
  }

  @Override
  public boolean hasNext() {
    // The record decoded here is held in next, so a later next() returns it without reading again.
    if (next == null) {
      fetchNext();
    }
    return next != null;
  }

  @Override
  public BatchKV next() {
    if (next == null) {
      fetchNext();
    }
    if (next == null) {
      throw new NoSuchElementException();
    }

    BatchKV res = next;
    next = null;
    return res;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException("remove");
  }

  /**
   * Does nothing; the wrapped stream stays open.
   */
  @Override
  public void close() throws IOException {
  }

  private void fetchNext() {
    if (in == null) {
      return;
    }

    // Both counters start equal at Integer.MIN_VALUE, so the first call always fetches.
    if (readKVCount == fetchKVCount) {
      buf.rewind();

      try {
        fetchKVCount = in.fetchKVs(buf, true);
        // Dropping in makes every later call return at once.
        if (fetchKVCount == 0) {
          next = null;
          readKVCount = Integer.MIN_VALUE;
          fetchKVCount = Integer.MIN_VALUE;
          in = null;
          return;
        }

        buf.rewind();
        // Fills all of bufArr from buf's start, so bufArr must not be longer than buf's limit; buf
        // positions then equal bufArr indexes.
        buf.get(bufArr);
        buf.rewind();
        readKVCount = 0;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    next = new BatchKV(bufArr);
    // Record layout: a flag byte, a 4-byte key length and the key, then for live records a 4-byte
    // value length and the value.
    next.deleted = buf.get() != 0;
    next.keyLen = buf.getInt();
    next.keyOffset = buf.position();
    buf.position(next.keyOffset + next.keyLen);
    if (!next.deleted) {
      next.valueLen = buf.getInt();
      // An empty value gets offset -1; a deleted record keeps the constructor's -1 value fields.
      if (next.valueLen > 0) {
        next.valueOffset = buf.position();
        buf.position(next.valueOffset + next.valueLen);
      } else {
        next.valueOffset = -1;
      }
    }

    ++readKVCount;
  }
}
