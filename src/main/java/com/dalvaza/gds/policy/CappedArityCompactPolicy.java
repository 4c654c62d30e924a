/*
 * Caps the slot count first: while the list from SlotUtils.selectShortestSpanPath holds more than
 * maxSlotCount spans, its first maxSlotCount spans are removed. One span from their lowest
 * firstGen to their highest lastGen is added to the result in their place. Whatever remains is
 * handed to the ArityCompactPolicy logic, and its picks are appended.
 */
package com.dalvaza.gds.policy;

import com.dalvaza.gds.SlotSpan;
import com.dalvaza.gds.utils.SlotUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Caps the maximum number of slots for a slot manager that uses chunked index.
 * Tries to reach the arity given in parameter and, if it is not possible (when slots size > maxSlotCount)
 * then compacts slots until maxSlotCount is reached.
 */
public class CappedArityCompactPolicy extends ArityCompactPolicy {
    /**
     * Upper bound on the spans left for the arity pass; zero or less makes tryCompact throw
     * whenever the list is non-empty.
     */
    private final int maxSlotCount;

    public CappedArityCompactPolicy(int maxSlotCount, int arity, long maxSlotSize) {
        super(arity, maxSlotSize);

        this.maxSlotCount = maxSlotCount;
    }

    public int getMaxSlotCount() {
        return maxSlotCount;
    }

    @Override
    public List<SlotSpan> tryCompact(List<SlotSpan> spans) {
        List<SlotSpan> mutableSpans = SlotUtils.selectShortestSpanPath(spans);

        List<SlotSpan> res = new ArrayList<>();
        // For example, maxSlotCount 3 with 7 spans takes two groups of 3, going from 7 to 4 to 1
        // span for the arity pass. Groups are not put back, so they are never merged again here.
        while (mutableSpans.size() > maxSlotCount) {
            long lowestGen = Long.MAX_VALUE;
            long highestGen = Long.MIN_VALUE;

            Iterator<SlotSpan> mutableSpansIt = mutableSpans.iterator();
            for (int count = 0; mutableSpansIt.hasNext() && count < maxSlotCount; count++) {
                SlotSpan slotSpan = mutableSpansIt.next();
                lowestGen = Math.min(slotSpan.firstGen, lowestGen);
                highestGen = Math.max(slotSpan.lastGen, highestGen);
                mutableSpansIt.remove();
            }

            // Reachable only when no span was taken, that is when maxSlotCount is zero or less.
            if (lowestGen == Long.MAX_VALUE) {
                throw new IllegalStateException("Undefined lowest generation: " + lowestGen);
            }
            if (highestGen == Long.MIN_VALUE) {
                throw new IllegalStateException("Undefined highest generation: " + highestGen);
            }

            res.add(new SlotSpan(lowestGen, highestGen));
        }

        if (!mutableSpans.isEmpty()) {
            // Arity results are appended after the capped groups and are not checked for
            // containment against them.
            res.addAll(super.tryCompact(mutableSpans));
        }

        return res;
    }

    @Override
    public String toString() {
        return "<CappedArityCompactPolicy arity=\"" + arity + "\" maxSlotSize=\"" + maxSlotSize +
            "\" maxSlotCount=\"" + maxSlotCount + "\"/>";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + maxSlotCount;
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
        CappedArityCompactPolicy other = (CappedArityCompactPolicy) obj;
        if (maxSlotCount != other.maxSlotCount)
            return false;
        return true;
    }


}
