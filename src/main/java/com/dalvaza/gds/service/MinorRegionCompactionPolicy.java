/*
 * Finds the first run of consecutive slots of equal depth that has enough slots and enough bytes,
 * trying depth 1 first and going deeper. Depth grows with the log of a slot's generation span in
 * base minCompactionThreshold, so a merged slot lands at a deeper level and is later grouped with
 * others of its size.
 */
package com.dalvaza.gds.service;

import com.dalvaza.gds.Gens;

public class MinorRegionCompactionPolicy extends RegionCompactionPolicy {

    public MinorRegionCompactionPolicy(final long minCompactionSizeInB, final int minCompactionThreshold,
            final int maxCompactionThreshold, final int maxThread, final int maxDepth) {
        super(minCompactionSizeInB, minCompactionThreshold, maxCompactionThreshold, maxThread);
        this.maxDepth = maxDepth;
    }

    @Override
    public RegionCompactionJob findCompact(final int bucket, final int minGen, final RegionCompacter compacter) {

        final RegionSlots infos = compacter.listSlots(bucket);
        // Check number of slots
        if (infos.slots.size() < minCompactionThreshold) {
            return null;
        }

        int maxDepthInRegion = -1;
        for (final RegionSlot info : infos.slots) {
            final int depth = getDepth(info.gens);
            if (depth > maxDepthInRegion) {
                maxDepthInRegion = depth;
            }
        }
        // Depths beyond maxDepth are never searched, even when the bucket holds deeper slots.
        if (maxDepth < maxDepthInRegion) {
            maxDepthInRegion = maxDepth;
        }

        for (int depth = 1; depth <= maxDepthInRegion; ++depth) {

            long currentSize = 0;
            int found = 0;
            int from = -1;
            int to = 0;

            for (final RegionSlot info : infos.slots) {
                final int genDepth = getDepth(info.gens);
                // Slots starting at or before a nonzero minGen are excluded, which keeps the run
                // after a running major job's range; any excluded or other-depth slot resets the
                // run.
                if (((minGen == 0) || (info.gens.from > minGen))
                        && (genDepth == depth)) {
                    if (found == 0) {
                        from = info.gens.from;
                    }
                    currentSize += info.size;
                    ++found;
                } else {
                    found = 0;
                    from = -1;
                    currentSize = 0;
                }

                // Try to reduce numbers of slots
                if ((found >= minCompactionThreshold)
                        && ((currentSize > minCompactionSizeInB) || (found >= maxCompactionThreshold))) {
                    // Example: with a threshold of 3, a 100-byte minimum and three adjacent
                    // depth-1 slots of 40 bytes, the third slot makes found 3 and currentSize 120,
                    // so the job spans from the first slot's from to the third slot's to.
                    to = info.gens.to;
                    return new RegionCompactionJob(bucket, from, to, depth, false, currentSize);
                }

            }
        }
        return null;
    }

    private int getDepth(final Gens gens) {
        // With minCompactionThreshold 4, a span of 1 generation gives log 0 and depth 1, and a
        // span of 4 gives depth 2.
        return (int) (Math.log(gens.to - gens.from + 1) / Math.log(minCompactionThreshold) + 1);
    }

    public int maxDepth = Integer.MAX_VALUE;
}
