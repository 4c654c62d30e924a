/*
 * Picks runs of adjacent spans to merge: a run starts at a span no bigger than maxSlotSize and
 * takes in the following spans of the same nbGens, up to arity spans. A full run is merged, and so
 * is one cut short by an oversized span. The merged span, with the summed size, replaces the run
 * in a working copy, and passes repeat until one merges nothing. Ranges nested in another result
 * are dropped.
 */
package com.dalvaza.gds.policy;

import com.dalvaza.gds.SlotSpan;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Max arity policy. Slot spans are selected to compact when this amount of slots is found.
 * Also usable when you don't want to force a limit on slots (using a big maxSlotSize for example).
 *
 */
public class ArityCompactPolicy implements CompactPolicy {

    protected final int arity;

    protected final long maxSlotSize;

    public ArityCompactPolicy() {
        // Long.MAX_VALUE means no span is ever too large, so a run ends only at a differing nbGens
        // or at the list end.
        this(4, Long.MAX_VALUE);
    }

    /**
     *
     * @param arity minimum number of slots to find, must be > 1
     * @param maxSlotSize size of the biggest slot that can be compacted into a bigger slot
     */
    public ArityCompactPolicy(int arity, long maxSlotSize) {
        Preconditions.checkArgument(arity > 1, "Arity must be > 1, %s given", arity);

        this.arity = arity;
        this.maxSlotSize = maxSlotSize;
    }

    @Override
    public List<SlotSpan> tryCompact(List<SlotSpan> spans) {
        if (spans.isEmpty())
            return Collections.emptyList();

        // Work on a copy so the removals and insertions below leave the caller's list unchanged.
        spans = new ArrayList<>(spans);
        List<SlotSpan> res = new ArrayList<>();

        boolean mayHaveMoreCompact = true;
        while (mayHaveMoreCompact) {
            mayHaveMoreCompact = false;

            for (int i = 0; i < spans.size(); i++) {
                SlotSpan s0 = spans.get(i);

                if (s0.slotSize > maxSlotSize)
                    continue;

                int found = 1;
                boolean compactBeforeLargeSlot = false;
                for (int j = 1; j < arity && i + j < spans.size(); j++) {
                    SlotSpan s = spans.get(i + j);

                    if (s.slotSize > maxSlotSize) {
                        // With arity 3 and spans A, B of equal nbGens followed by an oversized C,
                        // found is 2 here and A..B is merged. A lone span before C is not merged.
                        if (found > 1) {
                            compactBeforeLargeSlot = true;
                        }
                        break;
                    }

                    if (s.nbGens != s0.nbGens) {
                        break;
                    }
                    found++;
                }

                //if we found arity - 1 slots but then met a huge slot, ignore it
                if (found < arity && found > 1 && !compactBeforeLargeSlot &&
                    i + found + 1 < spans.size() &&
                    spans.get(i + found + 1).slotSize > maxSlotSize) {
                    // Reached only when the run stopped at a span of different nbGens and the span
                    // after that one is oversized: the differing span joins the run and the merge
                    // is forced.
                    found++;
                    compactBeforeLargeSlot = true;
                }

                if (found == arity || compactBeforeLargeSlot) {
                    SlotSpan cc = new SlotSpan(s0.firstGen, spans.get(i + found - 1).lastGen);
                    res.add(cc);
                    // The new span may now start or join a run, so another pass is needed.
                    mayHaveMoreCompact = true;

                    long newSize = 0;
                    // Removing from the back keeps the indices i+j valid, and the summed size lets
                    // later passes compare the merged span against maxSlotSize.
                    for (int j = found - 1; j >= 0; j--) {
                        newSize += spans.get(i + j).slotSize;
                        spans.remove(i + j);
                    }

                    SlotSpan ns = new SlotSpan(cc.firstGen, cc.lastGen, newSize);
                    spans.add(i, ns);
                }
            }
        }

        // If both [1,4] and [1,8] were recorded, only [1,8] is returned.
        Iterator<SlotSpan> i = res.iterator();
        while (i.hasNext()) {
            SlotSpan cc = i.next();
            for (SlotSpan j : res) {
                if (!Objects.equals(cc, j) && cc.firstGen >= j.firstGen && cc.lastGen <= j.lastGen) {
                    i.remove();
                    break;
                }
            }
        }

        return res;
    }

    @Override
    public String toString() {
        return "<ArityCompactPolicy arity=\"" + arity + "\" maxSlotSize=\"" + maxSlotSize + "\" />";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + arity;
        result = prime * result + (int) (maxSlotSize ^ (maxSlotSize >>> 32));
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
        ArityCompactPolicy other = (ArityCompactPolicy) obj;
        if (arity != other.arity)
            return false;
        if (maxSlotSize != other.maxSlotSize)
            return false;
        return true;
    }

}
