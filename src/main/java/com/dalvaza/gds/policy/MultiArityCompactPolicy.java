package com.dalvaza.gds.policy;

import com.dalvaza.gds.SlotSpan;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * A multi-arity compact policy. The arity to use can be different when the resulting slot is an
 * aggregation of multiple unaggregated slots (ie. a slot that has a number of generations > 1) and
 * when the resulting slot is in fact a unique slot in which we just want to reduce the number of
 * deletions.
 * <p/>
 * We need these two kinds of arity because there can be conflicting constraints: For example we
 * might want to merge slots to avoid the index from growing too much but we might still want to
 * reduce the number of deletions quite often resulting in aggressive compactions for even very
 * small slots.
 * 
 * 
 */
public class MultiArityCompactPolicy implements CompactPolicy {

    /**
     * 5 * 1024 * 1024 * 1000 = 5,242,880,000 bytes. The L suffix keeps the product in long, beyond
     * the int range.
     */
    protected static final long DEFAULT_MAX_SLOT_SIZE_IN_BYTES = 5L * 1024 * 1024 * 1000;
    /**
     * Tail compaction applies when at least this many spans remain after the arity passes.
     */
    protected static final int TAIL_MAX_SLOT_COUNT = 64;

    protected final int singleSlotArity;

    protected final int compactedSlotArity;

    protected final long maxSlotSizeInBytes;

    public MultiArityCompactPolicy() {
        this(4, DEFAULT_MAX_SLOT_SIZE_IN_BYTES);
    }

    public MultiArityCompactPolicy(int compactedSlotArity, long maxSlotSizeInBytes) {
        this(compactedSlotArity, maxSlotSizeInBytes, compactedSlotArity);
    }

    /**
     *
     * @param compactedSlotArity minimum number of slots to find, must be > 1
     * @param maxSlotSizeInBytes size in bytes of the biggest slot that can be compacted
     * @param singleSlotArity number of slots to compact to reduce the number of deletions, must be > 1
     */
    public MultiArityCompactPolicy(int compactedSlotArity, long maxSlotSizeInBytes, int singleSlotArity) {
        Preconditions.checkArgument(compactedSlotArity > 1, "Compacted slot arity must be > 1, %s given", compactedSlotArity);
        Preconditions.checkArgument(singleSlotArity > 1, "Single slot arity must be > 1, %s given", singleSlotArity);

        this.compactedSlotArity = compactedSlotArity;
        this.singleSlotArity = singleSlotArity;
        this.maxSlotSizeInBytes = maxSlotSizeInBytes;
    }

    @Override
    public List<SlotSpan> tryCompact(List<SlotSpan> spans) {
        if (spans.isEmpty()) {
            return Collections.emptyList();
        }

        List<SlotSpan> res = new ArrayList<>();
        // Copied because the loop removes and inserts spans; the caller's list is left unchanged.
        spans = new ArrayList<>(spans);

        boolean mayHaveMoreCompact = true;
        while (mayHaveMoreCompact) {
            mayHaveMoreCompact = false;

            for (int i = 0; i < spans.size(); i++) {
                SlotSpan s0 = spans.get(i);

                if (s0.slotSize > maxSlotSizeInBytes) {
                    continue;
                }

                // The arity depends on s0 alone: single-generation spans use singleSlotArity, all
                // others use compactedSlotArity.
                int arity = s0.nbGens == 1 ? singleSlotArity : compactedSlotArity;
                int found = 1;
                boolean compactBeforeLargeSlot = false;
                for (int j = 1; j < arity && i + j < spans.size(); j++) {
                    SlotSpan s = spans.get(i + j);

                    if (s.slotSize > maxSlotSizeInBytes) {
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

                // If we found arity - 1 slots but then met a huge slot, ignore it
                if (found < arity && found > 1 && !compactBeforeLargeSlot
                        && i + found + 1 < spans.size() && spans.get(i + found + 1).slotSize > maxSlotSizeInBytes) {
                    found++;
                    compactBeforeLargeSlot = true;
                }

                // Single-generation runs also merge once they reach compactedSlotArity. With
                // singleSlotArity 8 and compactedSlotArity 4, a run of 5 single-generation spans
                // is merged.
                if (found == arity || compactBeforeLargeSlot
                        || (found >= compactedSlotArity && s0.nbGens == 1)) {
                    SlotSpan cc = new SlotSpan(s0.firstGen, spans.get(i + found - 1).lastGen);
                    res.add(cc);
                    mayHaveMoreCompact = true;

                    long newSize = 0;
                    // Removing from the highest index down keeps i + j on the run. The merged
                    // span, carrying the summed size, takes the run's place at i.
                    for (int j = found - 1; j >= 0; j--) {
                        newSize += spans.get(i + j).slotSize;
                        spans.remove(i + j);
                    }

                    SlotSpan ns = new SlotSpan(cc.firstGen, cc.lastGen, newSize);
                    spans.add(i, ns);
                }
            }
        }

        // Special compaction of the tail
        // When there are too many slots, compact the last slots up to the max slot size
        if (spans.size() >= TAIL_MAX_SLOT_COUNT) {
            ArrayList<SlotSpan> tailSlots = new ArrayList<>();

            long sum = 0;
            // Walks back from the last span but never takes index 0. Spans are collected while the
            // running sum stays within maxSlotSizeInBytes, or until compactedSlotArity spans are
            // collected.
            int i = spans.size() - 1;
            while (i > 0) {
                SlotSpan span = spans.get(i);
                sum += span.slotSize;
                if (sum <= maxSlotSizeInBytes || tailSlots.size() < compactedSlotArity) {
                    // Inserting at the front keeps tailSlots in ascending generation order.
                    tailSlots.add(0, span);
                    i--;
                } else {
                    // The size excludes the span that pushed the sum over the limit. That span
                    // stays out of the tail.
                    res.add(new SlotSpan(tailSlots.get(0).firstGen,
                            tailSlots.get(tailSlots.size() - 1).lastGen, sum - span.slotSize));
                    // With at least 16 spans before the tail, a second span runs from the first
                    // one under maxSlotSizeInBytes through index i - 1.
                    if (i + 1 >= 16) {
                        for (int j = 0; j < i; j++) {
                            // Compact everything before the tail
                            if (spans.get(j).slotSize < maxSlotSizeInBytes) {
                                res.add(new SlotSpan(spans.get(j).firstGen, spans.get(i - 1).lastGen));
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            // Reached with the sum in range only when the walk reached index 1. After the break
            // the sum is always over the limit, so the tail is never added twice.
            if (sum <= maxSlotSizeInBytes) {
                res.add(new SlotSpan(tailSlots.get(0).firstGen,
                        tailSlots.get(tailSlots.size() - 1).lastGen, sum));
            }
        }

        // Drops results covered by another result, keeping only the widest spans. Equal spans are
        // never dropped against each other.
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
        return "<MultiArityCompactPolicy singleSlotArity=\"" + singleSlotArity
                + "\" compactedSlotArity=\"" + compactedSlotArity + "\" maxSlotSize=\""
                + maxSlotSizeInBytes + "\" />";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + compactedSlotArity;
        result = prime * result + (int) (maxSlotSizeInBytes ^ (maxSlotSizeInBytes >>> 32));
        result = prime * result + singleSlotArity;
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
        MultiArityCompactPolicy other = (MultiArityCompactPolicy) obj;
        if (compactedSlotArity != other.compactedSlotArity)
            return false;
        if (maxSlotSizeInBytes != other.maxSlotSizeInBytes)
            return false;
        if (singleSlotArity != other.singleSlotArity)
            return false;
        return true;
    }

}
