package com.dalvaza.gds.policy;

import com.dalvaza.gds.SlotSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * FullCompactPolicy: these classes contain the logic to decide whether a difform slot should be 
 * compact into a single slot.
 * 
 * A slot is considered fully compactable when it is might be wise to compact it. 
 * If unsure, simply return false. 
 * 
 *
 */
public abstract class FullCompactPolicy {
    /**
     * One answer for all partitions: either all are collapsed or none is.
     */
    protected abstract boolean isFullyCompactable(List<List<SlotSpan>> slots);

    /**
     * @return an empty list if no full compaction is recommended, the list of fully compacted
     * slots otherwise.
     */
    public List<List<SlotSpan>> tryCompact(List<List<SlotSpan>> slots) {
        // Empty input returns before isFullyCompactable is consulted.
        if (slots.isEmpty()) {
            return Collections.emptyList();
        }

        List<List<SlotSpan>> ret = new ArrayList<>(slots.size());
        if (!isFullyCompactable(slots)) {
            return Collections.emptyList();
        }

        // Each partition must be non-empty and in ascending generation order. It collapses to one
        // span from its first firstGen to its last lastGen.
        for (List<SlotSpan> spans: slots) {
            ret.add(makeFullSlotSpan(spans));
        }
        return ret;
    }

    private static List<SlotSpan> makeFullSlotSpan(List<SlotSpan> slots) {
        return Arrays.asList(new SlotSpan(slots.get(0).firstGen, slots.get(slots.size() - 1).lastGen));
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

}
