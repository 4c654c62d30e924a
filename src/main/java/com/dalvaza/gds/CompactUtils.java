/*
 * Renders a list of slot spans, in list order, as one string through SlotSpanListStringBuilder.
 */
package com.dalvaza.gds;

import java.util.List;

public class CompactUtils {
    public static String dumpSlotSpanList(final List<SlotSpan> slots) {
        var sb = SlotSpanListStringBuilder.builder();
        for (SlotSpan s : slots) {
            sb.add(s);
        }
        return sb.build();
    }
}
