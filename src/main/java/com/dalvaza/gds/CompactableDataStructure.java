/*
 * Wraps a named, typed group of slot spans for compaction. Every argument is validated at
 * construction. The slot list is narrowed by SlotUtils.selectShortestSpanPath and stored behind an
 * unmodifiable view. The two-argument constructor supplies a placeholder type, and all state is
 * final once built.
 */
package com.dalvaza.gds;

import com.dalvaza.gds.utils.SlotUtils;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

/** <p>This class is used to wraps a structure that can be compactable.</p> */
public class CompactableDataStructure {
    /**
     * Non-empty, so it passes the type check when the caller gives no type.
     */
    protected static final String UNKNOWN_TYPE = "Unknown";
    protected final String name;
    protected final String type;
    protected final List<SlotSpan> slots;

    public CompactableDataStructure(final String name,
                                    final List<SlotSpan> slots) {
        this(name, UNKNOWN_TYPE, slots);
    }

    public CompactableDataStructure(final String name,
                                    final String type,
                                    final List<SlotSpan> slots) {
        Preconditions.checkNotNull(name, "name");
        Preconditions.checkArgument(name.length() > 0, "The name cannot be empty");
        this.name = name;

        Preconditions.checkNotNull(type, "type");
        Preconditions.checkArgument(type.length() > 0, "The type cannot be empty");
        this.type = type;

        Preconditions.checkNotNull(slots, "slots");
        // An empty list is rejected before selection, with a message naming the structure.
        Preconditions.checkArgument(!slots.isEmpty(),
                                    "The list of slots cannot be empty for (name was %s)",
                                    name);
        // Stores the list returned by the selection, not the caller's list.
        this.slots = Collections.unmodifiableList(
                SlotUtils.selectShortestSpanPath(slots)
        );
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public List<SlotSpan> getSlots() {
        return slots;
    }

    @Override
    public String toString() {
        // The type is not included in this text.
        return "CompactableDataStructure [name='" + name + "', slots='" + slots + "']";
    }
}
