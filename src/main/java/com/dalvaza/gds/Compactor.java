package com.dalvaza.gds;

import com.dalvaza.gds.policy.CompactPolicy;
import com.dalvaza.gds.policy.FullCompactPolicy;
import com.dalvaza.gds.utils.SlotUtils;
import com.dalvaza.util.StringUtils;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chooses what to compact. A full compaction is checked first and takes precedence over ordinary
 * compaction.
 */
public class Compactor {
    protected static final Logger LOGGER = LoggerFactory.getLogger("compactor");

    @Nonnull
    protected final ExecutorService priorityThreadPool;
    @Nonnull
    protected final ExecutorService stdThreadPool;
    @Nonnull
    protected final CompactPolicy compactPolicy;
    @Nonnull
    protected final FullCompactPolicy fullCompactPolicy;

    public Compactor(@Nonnull final ExecutorService stdThreadPool,
                     @Nonnull final ExecutorService priorityThreadPool,
                     @Nullable final CompactPolicy compactPolicy,
                     @Nullable final FullCompactPolicy fullCompactPolicy) {
        // Every argument, including both policies, must be non-null; checkNotNull throws
        // NullPointerException otherwise.
        this.stdThreadPool = Preconditions.checkNotNull(stdThreadPool, "stdThreadPool");
        this.priorityThreadPool = Preconditions.checkNotNull(priorityThreadPool, "priorityThreadPool");
        this.compactPolicy = Preconditions.checkNotNull(compactPolicy, "compactPolicy");
        this.fullCompactPolicy = Preconditions.checkNotNull(fullCompactPolicy, "fullCompactPolicy");
    }

    /**
     * Returns true when either phase selects at least one structure. Returns false when nothing
     * was collected or nothing qualifies.
     */
    public boolean tryCompact(@Nonnull final Compactable compactable) {
        long startTimeInNS = System.nanoTime();
        List<CompactableDataStructure> compactableDataStructures = collectCompactableDataStructures(compactable);
        if (compactableDataStructures.isEmpty()) {
            LOGGER.info("Compaction ended with no component collected in '{}'", StringUtils.nanosecondsToString(System.nanoTime() - startTimeInNS));
            return false;
        }

        // Phase 1: Look for what should be full compacted
        List<ToCompactDataStructure> toCompactDataStructures = findToCompactDataStructures(fullCompactPolicy, compactableDataStructures);
        // The ordinary policy is consulted only when no structure needs a full compaction.
        if (toCompactDataStructures.isEmpty()) {
            // Phase 2: If there is nothing to full compact, look for what can be compacted freely
            removesCompactableDataStructuresBeingCompacted(compactableDataStructures);
            toCompactDataStructures = findToCompactDataStructures(compactPolicy, compactableDataStructures);
        }
        if (toCompactDataStructures.isEmpty()) {
            LOGGER.info("Compaction ended with nothing to compact in '{}'", StringUtils.nanosecondsToString(System.nanoTime() - startTimeInNS));
            return false;
        }

        return true;
    }

    private static void removesCompactableDataStructuresBeingCompacted(
            @Nonnull final List<CompactableDataStructure> compactableDataStructures) {
        // FIXME Add impl
    }

    private static List<CompactableDataStructure> collectCompactableDataStructures(@Nonnull final Compactable compactable) {
        List<CompactableDataStructure> compactableDataStructures = new ArrayList<>();
        try {
            // An exception here is logged, and whatever the compactable added before it is still
            // returned.
            compactable.onBeforeCompact(compactableDataStructures);
        } catch (Exception e) {
            LOGGER.error("Failed to retrieve structures to compact", e);
        }
        return compactableDataStructures;
    }

    private static List<ToCompactDataStructure> findToCompactDataStructures(@Nonnull final CompactPolicy compactPolicy,
                                                                     @Nonnull final List<CompactableDataStructure> compactableDataStructures) {
        List<ToCompactDataStructure> toCompactDataStructures = new ArrayList<>();
        for (CompactableDataStructure compactableDataStructure : compactableDataStructures) {
            // Each span left after shortest-path selection becomes its own non-full entry, named
            // after the structure.
            List<SlotSpan> result = SlotUtils.selectShortestSpanPath(compactPolicy.tryCompact(compactableDataStructure.slots));
            for (SlotSpan slotSpan : result) {
                toCompactDataStructures.add(new ToCompactDataStructure(compactableDataStructure.name, false, slotSpan.firstGen, slotSpan.lastGen));
            }
        }
        return toCompactDataStructures;
    }

    private static List<ToCompactDataStructure> findToCompactDataStructures(@Nonnull final FullCompactPolicy compactPolicy,
                                                                     @Nonnull final List<CompactableDataStructure> compactableDataStructures) {
        List<ToCompactDataStructure> toCompactDataStructures = new ArrayList<>();
        for (CompactableDataStructure compactableDataStructure : compactableDataStructures) {
            // The slot list is passed as the single element of the outer list. A policy returning
            // more than one result, or more than one span, throws IllegalStateException, which
            // propagates out of tryCompact.
            List<List<SlotSpan>> results = compactPolicy.tryCompact(Arrays.asList(compactableDataStructure.slots));
            if (results.size() > 1) {
                throw new IllegalStateException("Multiple full compact results: " + Arrays.toString(results.toArray()));
            }
            for (List<SlotSpan> result : results) {
                // An empty result means this structure needs no full compaction.
                if (!result.isEmpty()) {
                    if (result.size() > 1) {
                        throw new IllegalStateException("Multiple slot span for a given full compact: " + Arrays.toString(result.toArray()));
                    }
                    SlotSpan fullCompactSlotSpan = result.get(0);
                    toCompactDataStructures.add(new ToCompactDataStructure(compactableDataStructure.name, true,
                                                                           fullCompactSlotSpan.firstGen,
                                                                           fullCompactSlotSpan.lastGen));
                }
            }
        }
        return toCompactDataStructures;
    }

    private static Optional<CompactionResult> compactDataStructure(@Nonnull final Compactable compactable,
                                                                   @Nonnull final ToCompactDataStructure toCompactDataStructures) {
        // Failures are logged and swallowed. An exception, a null result, or a result with no
        // atoms all yield an empty Optional.
        try {
            final CompactionResult result = compactable.doCompact(toCompactDataStructures);
            if (result != null && !result.atoms.isEmpty()) {
                return Optional.of(result);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to compact a component", e);
        }
        return Optional.empty();
    }

    /**
     * Mutable holder. slotSpans is never null and starts empty.
     */
    static final class CompactingState {
        @Nonnull
        private final List<SlotSpan> slotSpans = new ArrayList<>();
        private boolean fullCompacting = false;

        public CompactingState() {
        }

        public List<SlotSpan> getSlotSpans() {
            return slotSpans;
        }

        public boolean isFullCompacting() {
            return fullCompacting;
        }

        public void setFullCompacting(boolean fullCompacting) {
            this.fullCompacting = fullCompacting;
        }
    }
}
