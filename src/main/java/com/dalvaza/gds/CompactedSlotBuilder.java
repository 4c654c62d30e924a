package com.dalvaza.gds;

import java.io.IOException;

/**
 * A {@link SlotBuilder} that writes a compacted slot covering
 * the generations from {@code fromGen} to {@code toGen} of a table.
 *
 * @see SlotBuilder
 */
public class CompactedSlotBuilder extends SlotBuilder {
    public CompactedSlotBuilder(
            final Table table,
            final int fromGen,
            final int toGen,
            final SlotEnumParams params,
            final SlotParams sparams
    ) throws IOException {
        super(table, params, sparams);
        // The superclass constructor runs before the native init. An IOException from init
        // propagates out of this constructor.
        init(table, fromGen, toGen, params, sparams);
    }

    private native void init(
            final Table table,
            final int fromGen,
            final int toGen,
            final SlotEnumParams params,
            final SlotParams sparams
    ) throws IOException;
}
