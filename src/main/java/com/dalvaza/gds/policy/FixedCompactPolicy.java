/*
 * Ignores its input and returns one fixed single-span list from firstGen to lastGen, built at
 * construction, so every call hands out the same list instance.
 */
package com.dalvaza.gds.policy;

import com.dalvaza.gds.SlotSpan;

import java.util.Arrays;
import java.util.List;

/**
 * Always returns the same list of SlotSpan.
 *
 */
public class FixedCompactPolicy implements CompactPolicy {

    private final List<SlotSpan> slotSpans;

    public FixedCompactPolicy(long firstGen, long lastGen) {
        // Arrays.asList gives a fixed-size list, so callers cannot add spans to the returned
        // result or remove them.
        slotSpans = Arrays.asList(new SlotSpan(firstGen, lastGen));
    }

    @Override
    public List<SlotSpan> tryCompact(List<SlotSpan> slots) {
        return slotSpans;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((slotSpans == null) ? 0 : slotSpans.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Two policies are equal when their span lists are equal, which depends on
        // SlotSpan.equals.
        FixedCompactPolicy other = (FixedCompactPolicy) obj;
        if (slotSpans == null) {
            if (other.slotSpans != null)
                return false;
        } else if (!slotSpans.equals(other.slotSpans))
            return false;
        return true;
    }

}
