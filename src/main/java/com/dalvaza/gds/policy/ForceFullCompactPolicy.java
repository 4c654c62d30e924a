package com.dalvaza.gds.policy;

import com.dalvaza.gds.SlotSpan;

import java.util.List;

/**
 * Always force full compaction.
 * Use it when you want to force a full compact on every chunk of the collection.
 * 
 *
 */
public class ForceFullCompactPolicy extends FullCompactPolicy {

    /**
     * Only instance, since the constructor is private.
     */
    public static final ForceFullCompactPolicy INSTANCE = new ForceFullCompactPolicy();

    private ForceFullCompactPolicy() {
    }
    @Override
    protected boolean isFullyCompactable(List<List<SlotSpan>> slots) {
        // Partition contents are never inspected.
        return true;
    }
}
