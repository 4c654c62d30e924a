package com.dalvaza.gds;

import java.util.HashMap;
import java.util.Map;

/**
 * Structure holding the statistics from the last run of the compactor.
 */
public final class CompacterStats {
    /** The stats related to the last compaction of said type. */
    public Map<String, SlotStats> slotsByType = new HashMap<>(0);

    public CompacterStats() {}

    /**
     * Deep copy: each SlotStats is duplicated, so later changes to the source's counters do not
     * reach this copy.
     */
    public CompacterStats(final CompacterStats copy) {
        for(Map.Entry<String, SlotStats> slot : copy.slotsByType.entrySet()) {
            this.slotsByType.put(slot.getKey(), new SlotStats(slot.getValue()));
        }
    }

    /** SlotStats is a list of aggregated statistics related to a particular slot type. */
    public final static class SlotStats {
        /** The number of commits before the last compaction of said type. */
        public long count;
        /**
         * The total size of all the delta added to the last folder after the last compaction of said type.
         * Units: bytes
         */
        public long size;


        public SlotStats() {}

        public SlotStats(final SlotStats copy) {
            this.count = copy.count;
            this.size = copy.size;
        }
    }
}
