/*
 * Base for compaction policies: it holds the byte and slot-count thresholds that subclasses test
 * in findCompact, which returns a job or null, and the worker count the compaction manager reads
 * when it starts its threads.
 */
package com.dalvaza.gds.service;

public abstract class RegionCompactionPolicy {

    public RegionCompactionPolicy(final long minCompactionSizeInB,
            final int minCompactionThreshold,
            final int maxCompactionThreshold,
            final int maxThread) {
        this.minCompactionSizeInB = minCompactionSizeInB;
        this.minCompactionThreshold = minCompactionThreshold;
        this.maxCompactionThreshold = maxCompactionThreshold;
        this.maxThread = maxThread;
    }

    public abstract RegionCompactionJob findCompact(int bucket, int minGen, RegionCompacter compacter);

    public long minCompactionSizeInB;
    public int minCompactionThreshold;
    public int maxCompactionThreshold;
    public int maxThread;

}
