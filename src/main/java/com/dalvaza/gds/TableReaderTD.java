package com.dalvaza.gds;

import com.dalvaza.util.CloseableIterator;
import com.dalvaza.util.CloseableIteratorDecorator;
import com.google.common.base.Preconditions;

import exa.io2.atom.BatchKV;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;

import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

import org.apache.log4j.Logger;

/**
 * Thread data view on a table, see {@link DictionaryTD}.<br>
 * Batch enumerators opened through this view are pooled per enumeration
 * parameters and closed when the view is closed.
 * 
 * 
 */
@NotThreadSafe
public class TableReaderTD extends DictionaryTD implements DictionaryThreadData {
    
    private static final Logger LOGGER                          = Logger.getLogger("table.reader.td");
    
    /**
     * Used as the initial capacity of each per-params deque.
     */
    private static final int    ENUMERATOR_POOL_DEQUE_MAX_SIZE  = 8;
    
    private final Table                              table;
    private final TableReader                        tableReader;
    private final int                                enumBufCapacity;
    /**
     * Null until the first openBatchIterator call, and again after close.
     */
    private HashMap<SlotEnumParams, Deque<TableBatchEnumerator>> enumeratorPool;
    
    TableReaderTD(final Table table,
                  final TableReader reader,
                  final int enumBufCapacity) {
        super(reader);
        this.table = table;
        this.tableReader = reader;
        Preconditions.checkArgument(enumBufCapacity > 0,
            "enumBufCapacity parameter MUST be greater than zero");
        this.enumBufCapacity = enumBufCapacity;
        this.enumeratorPool = null;
        this.init(reader);
    }

    private native void init(TableReader reader);

    /**
     * Returns the number of disk reads during this session
     */
    public native int diskReads();

    /**
     * Returns the number of bloom filter errors (bloom filter said "yes" and it
     * was "no") during this session
     */
    public native int bloomFilterErrors();

    /**
     * Returns the number of gets during this session
     */
    public native int nbGet();

    /**
     * Returns the number of gets returning with value during this session
     */
    public native int nbGetWithValue();

    /**
     * Returns the number of slots in the table
     */
    public native int nbSlots();

    /**
     * Returns the number of gets in a slot during this session
     */
    public native int nbGetInSlot(int slot);

    /**
     * Returns the number of gets returning with value in a slot during this session
     */
    public native int nbGetWithValueInSlot(int slot);

    /**
     * Returns the number of disk reads in a slot during this session
     */
    public native int diskReadsInSlot(int slot);

    /**
     * Returns the number of bloom filter errors in a slot during this session
     */
    public native int bloomFilterErrorsInSlot(int slot);
    
    public CloseableIterator<BatchKV> openBatchIterator(@Nullable final SlotEnumParams params) throws IOException {
        return this.openBatchIterator(params, null);
    }
    
    public CloseableIterator<BatchKV> openBatchIterator(
        @Nullable final SlotEnumParams params,
        @Nullable final byte[] prefix
    ) throws IOException {
        
        if (this.enumeratorPool == null) {
            this.enumeratorPool = new HashMap<>();
        }
        
        // Pooled enumerators are keyed by the equals and hashCode of SlotEnumParams, and null is a
        // valid key. The prefix is not part of the key.
        final Deque<TableBatchEnumerator> existingEnumeratorPoolDeque = this.enumeratorPool.get(params);
        final Deque<TableBatchEnumerator> enumeratorPoolDeque;
        
        if (existingEnumeratorPoolDeque == null) {
            enumeratorPoolDeque = new ArrayDeque<>(ENUMERATOR_POOL_DEQUE_MAX_SIZE);
            this.enumeratorPool.put(params, enumeratorPoolDeque);
        } else {
            enumeratorPoolDeque = existingEnumeratorPoolDeque;
        }
        
        // Reuse a pooled enumerator when there is one; otherwise build a new one with its own
        // buffer.
        final TableBatchEnumerator polledEnumerator = enumeratorPoolDeque.poll();
        final TableBatchEnumerator enumerator;
        
        if (polledEnumerator == null) {
            // Each new enumerator gets a direct buffer of enumBufCapacity bytes in native order.
            final ByteBuffer buf = ByteBuffer.allocateDirect(this.enumBufCapacity);
            buf.order(ByteOrder.nativeOrder());
            enumerator = new TableBatchEnumerator(this.table, this.tableReader, params, prefix, buf);
        } else {
            enumerator = polledEnumerator;
            // A pooled enumerator still holds its previous prefix, so it is reset to this call's
            // prefix before use.
            enumerator.reset(prefix);
        }
        
        // Closing the returned iterator gives the enumerator back to the pool instead of closing
        // it.
        return new CloseableIteratorDecorator<BatchKV>(enumerator.openIterator()) {
            @Override
            protected void onClose() throws IOException {
                // Once the view is closed the pool is null and the enumerator is no longer pooled.
                // If the deque refuses it, the enumerator is closed here.
                if (TableReaderTD.this.enumeratorPool != null && !enumeratorPoolDeque.offer(enumerator)) {
                    enumerator.close();
                }
            }
        };
    }
    
	/**
	 * Closes the TD
	 */
	public void close() throws IOException {
	    if (this.enumeratorPool != null) {
	        for (final Deque<TableBatchEnumerator> enumeratorDeque : this.enumeratorPool.values()) {
	            // Every pooled enumerator is closed before the pool is dropped.
	            while (!enumeratorDeque.isEmpty()) {
	                final TableBatchEnumerator enumerator = enumeratorDeque.poll();
	                if (enumerator != null) {
	                    enumerator.close();
	                }
	            }
	        }
	        // Set to null so that iterators still open stop returning enumerators to the pool.
	        this.enumeratorPool = null;
	    }
	    // The base view is closed only after its enumerators.
	    super.close();
	}
}
