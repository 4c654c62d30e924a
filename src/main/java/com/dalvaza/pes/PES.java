package com.dalvaza.pes;

import exa.io2.ByteBuffer;
import exa.io2.ByteReader;
import exa.io2.DynamicBuffer;

import java.util.List;

/**
 * Persistent event store alias file system based message queue
 *
 */
public interface PES {

    /**
     * One record of the queue: a key, the head bytes, an optional body reader and the body length
     * in streamSize.
     */
    public static class Entry {
        public long key;
        public final DynamicBuffer head = new DynamicBuffer();
        public ByteReader body;
        public long streamSize;

        /**
         * Head length plus body length. For example, a 40-byte head with streamSize 1000 gives
         * 1040. The head is final and set at construction, so the null branch is never taken here.
         */
        public long sizeInBytes() {
            return (head!=null?head.length():0) + streamSize;
        }
    }

    /**
     * Open the PES.
     *
     * @param maxTimeout
     * @return offset of the last valid entry
     */
    public long open(long maxTimeout, int priority, List<PESProcessor.Processor> processors);

    /**
     * Commit all queued entries.
     */
    public void close();

    /**
     * Add a new entry to the queue (head only).
     * @param head
     * @return schedule file offset (or -1)
     */
    public long addEntry(ByteBuffer head);

    /**
     * Add a new entry to the queue (with stream).
     * @param head
     * @param body
     * @return schedule file offset (or -1)
     */
    public long addEntry(ByteBuffer head, ByteReader body);

    /**
     * List entries from given start offset.
     * @param startAfter offset for start point
     * @return an iterator interface
     */
    public Iterable<Entry> getEntries(long startAfter);

    /**
     * List entries from given start offset and stop when offset attemps maxTo.
     * @param startAfter offset for start point
     * @param maxTo limit entry
     * @return an iterator interface
     */
    public Iterable<Entry> getEntries(long startAfter, long maxTo);

    /**
     * Commit a stream in the PES.
     *
     * @param commit
     * @return next offset
     */
    public long commit(boolean commit);

    /**
     * Process suscribed processor from last bookmarks.
     *
     * @return number of processed entries
     */
    public long process();

    /**
     * Process specific processor from its bookmark and only this one.
     *
     * @return number of processed entries
     */
    public long process(long offset);

    /**
     * Add a listener to the PES.
     *
     * @param listener
     */
    void addListener(PESListener listener);

    /**
     * Remove a listener from the PES.
     * @param listener
     * @return true if the listener was in the PES listeners, false otherwise
     */
    boolean removeListener(PESListener listener);

    void saveStats();
}
