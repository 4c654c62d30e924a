package com.dalvaza.gds;

import java.util.Collection;

/**
 * <p>This interface allows to declare an object as compactable by a {@link Compactor}.</p>
 */
public interface Compactable {
    /**
     * Compactor passes an empty list here and compacts only what this adds.
     */
    void onBeforeCompact(Collection<CompactableDataStructure> compactableDataStructures) throws Exception;

    CompactionResult doCompact(final ToCompactDataStructure toCompactDataStructures) throws Exception;

    void onAfterCompact(CompactionResult compactionResult);
}
