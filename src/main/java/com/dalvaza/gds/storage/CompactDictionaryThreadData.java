/*
 * Per-thread reader over a CompactDictionary mapping. It acquires a byte buffer through its own
 * FileRAM.ThreadData when built and releases it in close. getOffset reads the buffer as a table of
 * offsets indexed by id. The other lookups go straight to StorageReaderTD.
 */
package com.dalvaza.gds.storage;

import com.dalvaza.gds.StorageReaderTD;
import com.dalvaza.util.buffer.IByteBuffer;

import exa.io2.FileRAM;

import java.io.IOException;

import javax.annotation.Nonnull;

public class CompactDictionaryThreadData extends StorageReaderTD {

  @Nonnull private final FileRAM.ThreadData file;
  @Nonnull private final IByteBuffer fileBuffer;

  CompactDictionaryThreadData(@Nonnull CompactDictionary dictionary,
                              @Nonnull FileRAM file) {
    super(dictionary);
    this.file = file.new ThreadData();
    try {
      this.fileBuffer = this.file.acquireByteBuffer();
    } catch (IOException ex) {
      // The constructor can't throw IOException, so a buffer failure is rethrown unchecked.
      throw new RuntimeException("File buffer could not be accessed");
    }
  }

  /**
   * The file holds an 8-byte big-endian first id, then one 8-byte little-endian offset per id.
   * Example: first id 100 in a 40-byte file gives 4 entries; id 102 becomes index 2 and is read at
   * byte 8*(2+1)=24. Ids below the first id or past the table return Long.MAX_VALUE. A file
   * shorter than 8 bytes counts as an empty table.
   */
  public long getOffset(int vid) {

    final long firstKey, length;
    if (fileBuffer.getLength() < 8) {
      firstKey = 0;
      length = 0;
    } else {
      firstKey = fileBuffer.getLongBE(0l);
      length = fileBuffer.getLength() - 8;
    }

    if (vid < firstKey) {
      return Long.MAX_VALUE;
    }
    vid -= firstKey;

    if (vid >= (length / 8)) {
      return Long.MAX_VALUE;
    }

    final long offset = fileBuffer.getLongLE(8 * (vid + 1));
    return offset;
  }

  @Override
  public boolean hasEntry(@Nonnull IByteBuffer key) {
    return super.hasEntry(key);
  }

  @Override
  public IByteBuffer getEntry(@Nonnull IByteBuffer key) {
    return super.getEntry(key);
  }

  @Override
  public IByteBuffer getRandomKey(long rand) {
    return super.getRandomKey(rand);
  }

  @Override
  public boolean isDeleted(@Nonnull IByteBuffer key) {
    return super.isDeleted(key);
  }

  @Override
  public int size() {
    return super.size();
  }

  @Override
  public void close() throws IOException {
    // The buffer is released before the superclass closes.
    file.releaseByteBuffer(fileBuffer);
    super.close();
  }

}
