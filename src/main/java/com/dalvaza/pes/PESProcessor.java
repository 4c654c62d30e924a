package com.dalvaza.pes;

import exa.io2.ByteBuffer;
import exa.io2.ByteReader;

/**
 * Interface for a processor of {@link PES}. 
 * It allows to read all the entries in real-time. It notifies the owner if a process is in progress (relative to an offset).
 */
public interface PESProcessor {

    /**
     * Identifier of the processor.
     * @return id
     */
    String getId();

    /**
     * Prepare the processor 
     */
    void beforeProcess();

    /**
     * Process the entry by processor
     */
    void processEntry(long key, ByteBuffer head, ByteReader body);
    
    /**
     * @return total processed entries
     */
    long totalProcessedEntries();
    /**
     * @return total processed bytes
     */
    long totalProcessedBytes();
    /**
     * 
     * @param firstKey
     * @param lastKey
     * @param processedCount
     */
    void afterProcess(long firstKey, long lastKey, long processedCount);
   
    /**
     * Set the next key to process. It impacts the next files it has to process.
     * @param nextKeyToProcess
     */
    void setNextKeyToRead(long nextKeyToProcess);
    
    /**
     * @return the next key to process
     */
    long getNextKeyToRead();

    /**
     * Stores the key from which this processor resumes.
     */
    void bookmark(long bookmarkToSet);

    /**
     * Returns the stored bookmark, or UNSET_BOOKMARK if none was ever set.
     */
    long bookmark();

    /**
     * @return true if the processor has a valid bookmark offset
     */
    boolean hasBookmark();

    /**
     * Called when the PES is closed.
     */
    void onClose();

    /**
     * For initialized processor, to start to consume the next entry or not ?
     * @return true if the next entry shall not be processed, false otherwise.
     */
    boolean isSkipFirst();
    
    /**
     * To start to consume the next entry or not ?
     * @param skip true to skip the next entry, false to process it.
     */
    void setSkipFirst(boolean skip);
    /**
     * Default Processor class
     *
     */
    public static abstract class Processor implements PESProcessor {

        public Processor(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }
                       
        @Override
        public long getNextKeyToRead() {
            return nextKeyToRead;
        }
        
        @Override
        public void setNextKeyToRead(long nextKeyToRead) {
            this.nextKeyToRead = nextKeyToRead;
        }
        
        
        @Override    
        public boolean isSkipFirst() {
            return skipFirst;
        }
        
        @Override
        public void setSkipFirst(boolean skipFirst) {
            this.skipFirst = skipFirst;
        }

        @Override
        public void bookmark(long key) {
            this.bookmark = key;
        }
        
        @Override
        public long bookmark() {
            return bookmark;
        }

        @Override
        public boolean hasBookmark() {
            // A bookmark equal to Long.MIN_VALUE counts as unset, so that value can never be
            // stored as a real key.
            return bookmark != UNSET_BOOKMARK;
        }
        
        @Override
        public long totalProcessedEntries() {
            return totalProcessedEntries;
        }
        
        @Override
        public long totalProcessedBytes() {
            return totalProcessedBytes;
        }
        
        private final String id;
        /**
         * Volatile so that a bookmark written on one thread is seen by readers on other threads.
         * The other fields have no such guarantee.
         */
        private volatile long bookmark = UNSET_BOOKMARK;
        private long nextKeyToRead;
        private boolean skipFirst;
        /**
         * The base class never increments these counters. Subclasses must update them in
         * processEntry for the totals to mean anything.
         */
        protected long totalProcessedEntries;
        protected long totalProcessedBytes;
    }
    
    /**
     * Sentinel for "no bookmark". Every other long value, including 0 and negative keys, counts as
     * set.
     */
    public static final long UNSET_BOOKMARK = Long.MIN_VALUE;
}
