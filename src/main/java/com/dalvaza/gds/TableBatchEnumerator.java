/*
 * Enumerates a table in batches through a direct ByteBuffer and a heap byte array of the same
 * capacity. openIterator passes both buffers, this enumerator and a logger to a BatchKVIterator.
 * The constructors either allocate the buffer from a capacity or take a buffer from the caller,
 * and the last form also takes an optional key prefix for the enumeration.
 */
package com.dalvaza.gds;

import com.dalvaza.util.CloseableIterator;
import com.google.common.base.Preconditions;

import exa.io2.atom.BatchKV;
import exa.io2.atom.BatchKVIterator;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

import org.apache.log4j.Logger;

@NotThreadSafe
public class TableBatchEnumerator extends TableEnumerator implements Closeable {
    
    protected static final Logger   LOGGER = Logger.getLogger("table.enumerator.batch");
    
    @Nonnull
    protected final ByteBuffer      buf;
    
    @Nonnull
    protected final byte[]          bufArr;
    
    TableBatchEnumerator(@Nonnull final Table table,
                         @Nullable final TableReader reader,
                         @Nullable final SlotEnumParams params,
                         final int bufferCapacity) throws IOException {
        super(table, reader, params);
        // A direct buffer is needed so native code can work on its memory; allocateDirect throws
        // IllegalArgumentException on a negative capacity.
        this.buf = ByteBuffer.allocateDirect(bufferCapacity);
        // Native byte order is set only when this class allocates the buffer; a buffer passed in
        // by the caller keeps whatever order it already has.
        this.buf.order(ByteOrder.nativeOrder());
        // The heap array always matches the buffer's capacity, for example 8192 bytes for both.
        this.bufArr = new byte[(int)this.buf.capacity()];
    }

    TableBatchEnumerator(@Nonnull final Table table,
                         @Nullable final TableReader reader,
                         @Nullable final SlotEnumParams params,
                         @Nonnull final ByteBuffer buf) throws IOException {
        super(table, reader, params);
        // A null buffer throws NullPointerException here, after super has already run the native
        // init.
        this.buf = Preconditions.checkNotNull(buf);
        this.bufArr = new byte[(int)this.buf.capacity()];
    }
    
    TableBatchEnumerator(@Nonnull final Table table,
                         @Nullable final TableReader reader,
                         @Nullable final SlotEnumParams params,
                         @Nullable final byte[] prefix,
                         @Nonnull final ByteBuffer buf) throws IOException {
        super(table, reader, params, prefix);
        this.buf = Preconditions.checkNotNull(buf);
        this.bufArr = new byte[(int)this.buf.capacity()];
    }
    
    public CloseableIterator<BatchKV> openIterator() {
        // Every iterator opened from this enumerator reuses the same buf and bufArr.
        return new BatchKVIterator(LOGGER, this, this.buf, this.bufArr);
    }
    
    @Override
    public void close() throws IOException {
        super.close();
    }
}
