/*
 * Per-thread reader over a linear dictionary that maps a vocabulary id to an offset in a binary
 * data file by looking the id up as a key. The constructor opens a per-thread view of the RAM file
 * and acquires a byte buffer from it. close releases that buffer before the superclass closes. The
 * other lookup methods delegate to the inherited reader unchanged.
 */
package com.dalvaza.gds.storage;

import com.dalvaza.gds.StorageReaderTD;
import com.dalvaza.util.buffer.ByteBufferFactory;
import com.dalvaza.util.buffer.IByteBuffer;

import exa.io2.FileRAM;

import java.io.IOException;

import javax.annotation.Nonnull;

public class LinearDictionaryThreadData extends StorageReaderTD {
    // Get the offset of the given vocabulary id in the binary data file
    public long getOffset(int vid) {
        // The id becomes a 4-byte big-endian key, so id 258 is encoded as bytes 00 00 01 02.
        byte[] tab = new byte[4];
        IByteBuffer bb = ByteBufferFactory.newByteBuffer(tab);
        bb.putIntBE(0, vid);
        IByteBuffer res = getEntry(bb);
        if (res != null) {
            // The first eight bytes of the found entry, read big-endian, hold the offset.
            long ptr = res.getLongBE(0);
            return ptr;
        }
        // Long.MAX_VALUE is returned when no entry exists for the id.
        return Long.MAX_VALUE;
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
        file.releaseByteBuffer(fileBuffer);
        super.close();
    }

    LinearDictionaryThreadData(@Nonnull final LinearDictionary dictionary, @Nonnull final FileRAM file) {
        super(dictionary);
        try {
            this.file = file.new ThreadData();
            fileBuffer = this.file.acquireByteBuffer();
        } catch (final IOException ex) {
            // An IOException from opening the view or acquiring the buffer becomes an unchecked
            // RuntimeException, so construction fails outright.
            throw new RuntimeException("Could not access to Linear dictionary files");
        }
    }

    @Nonnull
    private final FileRAM.ThreadData file;
    @Nonnull
    private final IByteBuffer fileBuffer;
}
