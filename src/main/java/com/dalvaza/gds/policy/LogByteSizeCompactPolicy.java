package com.dalvaza.gds.policy;

import com.dalvaza.gds.SlotSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Log byte size compact policy.
 * A level is considered higher than another level if a slot in this level is bigger
 * than all slots in the other level. Slots are grouped by levels and then compacted
 * if they do not satisfy the given constraints (min size and max size).
 *
 */
public class LogByteSizeCompactPolicy implements CompactPolicy {

    /**
     * A span joins the current level when its log size is at least 0.75 of the largest log size
     * still unassigned.
     */
    private static final double LEVEL_LOG_SPAN = 0.75;

    private final int compactFactor;

    private final long minSize;

    private final long maxSize;

    public LogByteSizeCompactPolicy() {
        this(10, 2 * 1024 * 1024, Long.MAX_VALUE);
    }

    /**
     *
     * @param compactFactory the number of slots in a level above which it is compacted
     * @param minSize slot smaller than this size will always be in the same level
     * @param maxSize slot bigger than this size will not be compacted, even if the compactFactory is reached
     */
    public LogByteSizeCompactPolicy(int compactFactory, long minSize, long maxSize) {
        this.compactFactor = compactFactory;
        this.minSize = minSize;
        this.maxSize = maxSize;
    }

    @Override
    public List<SlotSpan> tryCompact(List<SlotSpan> spans) {
        if (spans.isEmpty()) return Collections.emptyList();

        double[] logSizes = new double[spans.size()];
        // Logs use compactFactor as their base. With factor 10, a slot of 1,048,576 bytes has a
        // log size of about 6.02.
        double base = Math.log(compactFactor);
        int i = 0;
        for (SlotSpan s : spans) {
            double logSize = Math.log(s.slotSize) / base;
            // Sizes below 1 give negative logs, and a size of 0 gives negative infinity. Both are
            // clamped to 0.
            logSizes[i++] = logSize < 0 ? 0 : logSize;
        }
        double minLogSize = Math.log(minSize) / base;

        int[] levels = new int[spans.size()];
        for (int j = 0; j < spans.size(); j++) levels[j] = 0;
        int level = 1;
        // Level 1 gets the largest spans, and level numbers grow as sizes shrink. With factor 10,
        // a largest span of 2^30 bytes (log 9.03) sets a threshold of 6.77, so spans of about 5.9
        // MB or more land in level 1. Once the largest remaining span is below minSize, everything
        // left shares one level.
        while (true) {
            double maxLogSize = 0;
            for (i = 0; i < spans.size(); i++) {
                if (levels[i] == 0 && logSizes[i] > maxLogSize) maxLogSize = logSizes[i];
            }
            boolean noMore = true;
            for (int j = 0; j < spans.size(); j++) {
                if (levels[j] == 0) {
                    if (logSizes[j] >= maxLogSize * LEVEL_LOG_SPAN || maxLogSize < minLogSize) {
                        levels[j] = level;
                    } else {
                        noMore = false;
                    }
                }
            }
            if (noMore) break;
            level++;
        }

        List<SlotSpan> res = new ArrayList<>();
        int start = 0;
        int currentLevel = levels[0];
        int nbSlotsInLevel = 0;
        // Spans above maxSize are never merged; they end the current run, and counting restarts at
        // the next span.
        double maxLogSizeBound = Math.log(maxSize) / base;
        for (int k = 0; k < spans.size(); k++) {
            if (logSizes[k] > maxLogSizeBound) {
                start = k + 1;
                nbSlotsInLevel = 0;
                if (k < spans.size() - 1) currentLevel = levels[k + 1];
                continue;
            }
            //if the current level holds too many slots
            //OR the level breaks, compact the previous level
            if ((levels[k] == currentLevel && ++nbSlotsInLevel > compactFactor)
                    || levels[k] < currentLevel) {
                SlotSpan cc = new SlotSpan(spans.get(start).firstGen, spans.get(k).lastGen);
                res.add(cc);
                start = k + 1;
                nbSlotsInLevel = 0;
                if (k < spans.size() - 1) currentLevel = levels[k + 1];
            //if a higher level comes, start accumulating from here
            } else if (levels[k] > currentLevel) {
                // A smaller span starts a new run at its own index.
                start = k;
                nbSlotsInLevel = 0;
                currentLevel = levels[k];
            }
        }
        return res;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + compactFactor;
        result = prime * result + (int) (maxSize ^ (maxSize >>> 32));
        result = prime * result + (int) (minSize ^ (minSize >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LogByteSizeCompactPolicy other = (LogByteSizeCompactPolicy) obj;
        if (compactFactor != other.compactFactor)
            return false;
        if (maxSize != other.maxSize)
            return false;
        if (minSize != other.minSize)
            return false;
        return true;
    }

}
