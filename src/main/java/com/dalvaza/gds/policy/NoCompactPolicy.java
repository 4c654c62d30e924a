package com.dalvaza.gds.policy;

import com.dalvaza.gds.SlotSpan;

import java.util.Collections;
import java.util.List;

/**
 * Do not allow this slot manager to compact itself.
 * 
 *
 */
public class NoCompactPolicy implements CompactPolicy {

    /**
     * Only instance, since the constructor is private.
     */
    public static final NoCompactPolicy INSTANCE = new NoCompactPolicy();

    private NoCompactPolicy() {
    }

    @Override
    public List<SlotSpan> tryCompact(List<SlotSpan> slots) {
        // An empty list means no compaction, on every call.
        return Collections.emptyList();
    }

}
