package com.dalvaza.gds.policy;

import com.dalvaza.gds.SlotSpan;

import java.util.List;

/**
 * A compact policy gives a list of slots to compact together.
 *
 *
 */
public interface CompactPolicy {

    /**
     * Get the list of slots to compact. An empty list indicates that no compaction is needed.
     * The spans are sorted by ascending generation.
     * @param spans the sorted, contiguous list of spans.
     * @return the spans to compact.
     */
    public List<SlotSpan> tryCompact(List<SlotSpan> spans);

}
