package com.dalvaza.gds.policy;

import com.dalvaza.gds.SlotSpan;

import java.util.List;

/**
 * Full compact policy based on the arity of each partition of the collection.
 * If there is accumulation of small indexes and a slow long tail, the collection
 * is fully compacted.
 *
 */
public class ArityFullCompactPolicy extends FullCompactPolicy {

    private final int maxArity;
    private final long minSize;

    public ArityFullCompactPolicy() {
        // A minSize of 0 leaves out only slots of size 0 or less.
        this(256, 0);
    }

    /**
     *
     * @param maxArity the minimum number of generations for a compact to be triggered
     * @param minSize slots not bigger than this size are not counted
     */
    public ArityFullCompactPolicy(int maxArity, long minSize) {
        this.maxArity = maxArity;
        this.minSize = minSize;
    }

    @Override
    protected boolean isFullyCompactable(List<List<SlotSpan>> slots) {
        // One partition reaching the threshold is enough to fully compact every partition.
        for (List<SlotSpan> list: slots) {
            if (_isFullyCompactable(list)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums nbGens over slots bigger than minSize that span fewer than maxArity generations. With
     * maxArity 256 and slots of 300, 100 and 200 generations, the 300 is skipped and 100 + 200 =
     * 300 triggers.
     */
    private boolean _isFullyCompactable(List<SlotSpan> slots) {
        int longTailSpan = 0;
        for (SlotSpan s: slots) {
            if (s.slotSize <= minSize) {
                continue;
            }

            if (s.nbGens >= maxArity) {
                continue;
            }

            longTailSpan += s.nbGens;
        }

        if (longTailSpan >= maxArity) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + maxArity;
        result = prime * result + (int) (minSize ^ (minSize >>> 32));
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
        ArityFullCompactPolicy other = (ArityFullCompactPolicy) obj;
        if (maxArity != other.maxArity)
            return false;
        if (minSize != other.minSize)
            return false;
        return true;
    }

}
