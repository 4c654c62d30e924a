/*
 * Accumulates slot spans as text in one StringBuilder; build and toString both return everything
 * appended so far without resetting it.
 */
package com.dalvaza.gds;

class SlotSpanListStringBuilder {
    private final StringBuilder sb = new StringBuilder();

    public SlotSpanListStringBuilder() {
    }

    public void add(final SlotSpan slot) {
        // Each span is space-prefixed, so spans 1-3 and 5-5 give " 1-3 5-5", with a leading space.
        sb.append(" ");
        sb.append(slot.firstGen);
        sb.append("-");
        sb.append(slot.lastGen);
    }

    public void add(final SlotSpan slot, final String desc) {
        add(slot);
        sb.append(" (");
        sb.append(desc);
        sb.append(")");
    }

    public String build() {
        return sb.toString();
    }

    @Override
    public String toString() {
        return sb.toString();
    }

    public static SlotSpanListStringBuilder builder() {
        return new SlotSpanListStringBuilder();
    }
}
