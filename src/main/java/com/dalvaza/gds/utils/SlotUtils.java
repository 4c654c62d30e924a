/*
 * Picks a chain of non-overlapping slots from slots that each cover a generation range, ordered by
 * starting generation. Both selectors sort a copy of the input by start ascending and, for equal
 * starts, by end descending. They then walk the sorted copy keeping one candidate and emit it once
 * a later slot starts past its end. The generic variant also drops candidates outside a requested
 * generation window, while the span variant keeps every link. The caller's list is never
 * reordered.
 */
package com.dalvaza.gds.utils;

import com.dalvaza.gds.SlotId;
import com.dalvaza.gds.SlotSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class SlotUtils {

    @Deprecated
    public static <T extends SlotId> List<T> selectSlotIds(List<T> slotIds, long toGeneration) {
        return selectShortestsSlotIdsPathToGeneration(slotIds, toGeneration);
    }

    public static <T extends SlotId> List<T> selectShortestsSlotIdsPathToGeneration(List<T> slotIds, long toGeneration) {
        // The window starts at generation 1, so slots starting at 0 or below are excluded.
        return selectShortestIdsPath(slotIds, 1, toGeneration);
    }

    public static <T extends SlotId> List<T> selectShortestIdsPath(List<T> slots, long fromGeneration, long toGeneration) {
        // An inverted window or an empty input yields an immutable empty list.
        if (fromGeneration > toGeneration || slots.isEmpty()) {
            return Collections.emptyList();
        }
        List<T> resSlots = new ArrayList<T>();

        List<T> sortedSlots = new ArrayList<T>(slots);
        // With the widest slot first among equal starts, the first slot seen at each start is the
        // candidate, and the narrower ones with that start are skipped because they do not start
        // past its end.
        Collections.sort(sortedSlots, new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                if (o1.gen0 < o2.gen0) {
                    return -1;
                } else if (o1.gen0 > o2.gen0) {
                    return 1;
                } else {
                    // In case of ioslot of same level, choose the longer one first.
                    if (o1.gen1 > o2.gen1) {
                        return -1;
                    } else if (o1.gen1 < o2.gen1) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        });
        T prevSlot = sortedSlots.get(0);
        for (T s: sortedSlots) {
            // Keep the previous slot once the next one starts after its end
            if (!(prevSlot.gen0 >= fromGeneration && prevSlot.gen1 <= toGeneration)) {
                prevSlot = s;
            } else if (s.gen0 > prevSlot.gen1) {
                resSlots.add(prevSlot);
                prevSlot = s;
            }
        }

        // Handle last one
        if (prevSlot.gen0 >= fromGeneration && prevSlot.gen1 <= toGeneration) {
            resSlots.add(prevSlot);
        }

        return resSlots;
    }

    public static List<SlotSpan> selectShortestSpanPath(List<SlotSpan> slots) {
        // Non-empty input always yields at least one slot, because the last candidate is appended
        // unconditionally.
        if (slots.isEmpty()) {
            return Collections.emptyList();
        }
        List<SlotSpan> resSlots = new ArrayList<SlotSpan>();

        List<SlotSpan> sortedSlots = new ArrayList<SlotSpan>(slots);
        Collections.sort(sortedSlots, new Comparator<SlotSpan>() {
            @Override
            public int compare(SlotSpan o1, SlotSpan o2) {
                if (o1.firstGen < o2.firstGen) {
                    return -1;
                } else if (o1.firstGen > o2.firstGen) {
                    return 1;
                } else {
                    // In case of ioslot of same level, choose the longer one first.
                    if (o1.lastGen > o2.lastGen) {
                        return -1;
                    } else if (o1.lastGen < o2.lastGen) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        });
        SlotSpan prevSlot = sortedSlots.get(0);
        for (SlotSpan s: sortedSlots) {
            // Keep the previous slot once the next one starts after its end
            if (s.firstGen > prevSlot.lastGen) {
                resSlots.add(prevSlot);
                prevSlot = s;
            }
        }

        // Handle last one
        resSlots.add(prevSlot);

        return resSlots;
    }

    private SlotUtils() {
    }

}
