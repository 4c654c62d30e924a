/*
 * Picks a full compaction for a bucket, spanning generation 0 through the last listed slot's
 * gens.to. It does so when there are at least maxCompactionThreshold slots, or when the slots
 * other than the largest total at least minCompactionSizeInB bytes and make up at least
 * minPercentage percent of all bytes.
 */
package com.dalvaza.gds.service;

public class MajorRegionCompactionPolicy extends RegionCompactionPolicy {

    public MajorRegionCompactionPolicy(final long minCompactionSizeInB, final int minCompactionThreshold,
            final int maxCompactionThreshold, final int maxThread, final int minPercentage) {
        super(minCompactionSizeInB, minCompactionThreshold, maxCompactionThreshold, maxThread);
        this.minPercentage = minPercentage;
    }

    @Override
    public RegionCompactionJob findCompact(final int bucket, final int minGen, final RegionCompacter compacter) {

        // Only whole-bucket jobs from generation 0 are produced, so any other minGen gives no job.
        if (minGen != 0) {
            return null;
        }

        final RegionSlots infos = compacter.listSlots(bucket);
        // Check number of slots
        if (infos.slots.size() < minCompactionThreshold) {
            return null;
        }

        long maxSize = 0;
        long size = 0;
        for (final RegionSlot info : infos.slots) {
            size += info.size;
            if (info.size > maxSize) {
                maxSize = info.size;
            }
        }

        // If maxCompactionThreshold is reached do Full compaction
        if (infos.slots.size() >= maxCompactionThreshold) {
            return new RegionCompactionJob(bucket, 0, infos.slots.getLast().gens.to, true, size);
        }

        // Check size of the lower generations
        final long minorSize = size - maxSize;
        if (minorSize < minCompactionSizeInB) {
            return null;
        }

        // Get total size of lower generations for get percentage
        final int percentage = (int) (100 * ((double) minorSize / size));
        // Example: sizes 100, 30 and 20 give size 150, maxSize 100, minorSize 50 and percentage
        // 33, so a minPercentage of 30 gives a job and 40 does not. If all sizes are 0, the
        // division gives NaN, which the int cast turns into 0.
        if (percentage >= minPercentage) {
            return new RegionCompactionJob(bucket, 0, infos.slots.getLast().gens.to, true, size);
        }

        return null;
    }

    public int minPercentage;
}
