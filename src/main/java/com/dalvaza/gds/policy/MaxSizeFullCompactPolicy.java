/*
 * Decides full compaction by weighing, across all partitions, the largest slot of each partition
 * against the rest. It returns true when there are at least minSlots slots and the other slots sum
 * to at least percentage percent of the largest ones. Null or empty partitions add nothing.
 */
package com.dalvaza.gds.policy;

import com.dalvaza.gds.SlotSpan;

import java.util.List;

/**
 * Fully compact if the sum of the small slots >= percentage / 100 * the sum of the largest slots,
 * and there are at least minSlots slots.
 * 
 * The largest slot of each partition is counted as large, all other slots as small.
 * 
 *
 */
public class MaxSizeFullCompactPolicy extends FullCompactPolicy {

    private final int percentage;
    private final long minSlots;

    public MaxSizeFullCompactPolicy() {
        this(100, 2);
    }

    public MaxSizeFullCompactPolicy(int percentage, int minSlots) {
        this.percentage = percentage;
        this.minSlots = minSlots;
    }

    @Override
    protected boolean isFullyCompactable(List<List<SlotSpan>> slots) {
        long nSlots = 0;
        long largeSum = 0;
        long smallSum = 0;
        for (List<SlotSpan> spans: slots) {
            if (spans == null || spans.size() <= 0) {
                continue;
            }

            // Ties keep the earlier slot, since only a strictly bigger size replaces it; every
            // slot is added to smallSum first and the largest is subtracted back below.
            SlotSpan large = spans.get(0);
            for (SlotSpan slot: spans) {
                smallSum += slot.slotSize;
                if (slot.slotSize > large.slotSize) {
                    large = slot;
                }
            }
            largeSum += large.slotSize;
            smallSum -= large.slotSize;
            large = null;
            nSlots += spans.size();
        }
        if (nSlots < minSlots) {
            return false;
        }
        
        // Uses integer division. With the defaults 100 and 2, sizes [10, 4, 6] give largeSum 10
        // and smallSum 10, so 10 <= 10 and it returns true; [10, 4, 5] gives smallSum 9 and
        // returns false.
        if ((largeSum * percentage) / 100 <= smallSum) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (int) (minSlots ^ (minSlots >>> 32));
        result = prime * result + percentage;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        MaxSizeFullCompactPolicy other = (MaxSizeFullCompactPolicy) obj;
        if (minSlots != other.minSlots)
            return false;
        if (percentage != other.percentage)
            return false;
        return true;
    }

}
