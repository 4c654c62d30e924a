/*
 * Store operations used in compaction. The manager's workers run a job and measure the disk space
 * of its generation range, and the policies list a bucket's slots.
 */
package com.dalvaza.gds.service;

/**
 *
 * Interface for CompactManager
 *
 */
public interface RegionCompacter {
    /**
     * Methods called by CompactManager
     */
    boolean compact(RegionCompactionJob job);

    public void fullCompact(int bucket);

    public RegionSlots listSlotsNoLock(int bucket);

    public RegionSlots listSlotsNoLock();

    public RegionSlots listSlots(int bucket);

    public RegionSlots listSlots();

    public int lastGen(int bucket);

    public long diskSpace(int bucket, int firstGen, int lastGen);
}
