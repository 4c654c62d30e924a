package com.dalvaza.gds.policy;

import com.dalvaza.gds.SlotSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A compact policy that tries to compactify following two strategies :
 * <ul>
 * <li>If there are at least <code>maxNbSmallSlots</code> trailing slots of size one (i.e. on a single gen), merge them.
 * <li>Merge the first large slot with the second one unless it is ten times bigger, and once there are at least
 * <code>nbLargeSlots</code> large slots, merge the remaining ones by groups of <code>arityLargeSlots</code>.
 * </ul>
 */
public class RealTimeCompactPolicy implements CompactPolicy {
	private final int nbLargeSlots, maxNbSmallSlots, arityLargeSlots;
	
	/**
     * Constructs a RealTimeCompactPolicy with <code>nbLargeSlots</code> = 5
     * and <code>maxNbSmallSlots</code> = 10.
     */
    public RealTimeCompactPolicy() {
        this(5, 10);
    }

	/**
	 * Constructs a RealTimeCompactPolicy with given configuration
	 * @param nbLargeSlots the number of largeSlots for compaction
	 * @param maxNbSmallSlots the number of trailing single-gen slots that triggers their merge
	 */
	public RealTimeCompactPolicy(int nbLargeSlots, int maxNbSmallSlots) {
		this.nbLargeSlots = nbLargeSlots;
		this.maxNbSmallSlots = maxNbSmallSlots;
		// The group size is never below 4: nbLargeSlots 5 gives 5, while nbLargeSlots 3 still
		// gives 4.
		arityLargeSlots = Math.max(4, nbLargeSlots);
	}
	
	
	@Override
	public List<SlotSpan> tryCompact(final List<SlotSpan> allSlots) {
		final int nbSlots = allSlots.size();
		// With zero or one slot there is nothing to merge, so this returns an immutable empty
		// list.
		if (nbSlots <= 1) { return Collections.emptyList(); }
		final ArrayList<SlotSpan> smallSlots = new ArrayList<SlotSpan>();
		final ArrayList<SlotSpan> largeSlots = new ArrayList<SlotSpan>();		
		// collect the trailing run of single-gen slots
		for(final SlotSpan span : allSlots) {
			if(span.nbGens == 1) {
				smallSlots.add(span);
			} else {
				// A multi-gen slot drops the run collected so far, so only the single-gen slots
				// after the last multi-gen slot remain.
				smallSlots.clear();
			}
		}

		// fill the list of the large slots
		for(final SlotSpan span : allSlots) {
			// Every slot outside that trailing run counts as large, including single-gen slots
			// that sit before a multi-gen slot.
			if(!smallSlots.contains(span)) {
				largeSlots.add(span);
			}
		}

		final ArrayList<SlotSpan> toBeCompacted = new ArrayList<SlotSpan>();
		// as soon as we have enough small slots, create a new slot that includes all of them
		if(smallSlots.size() >= maxNbSmallSlots) {
			toBeCompacted.add(new SlotSpan(smallSlots.get(0).firstGen, smallSlots.get(smallSlots.size()-1).lastGen));
		}
		
		// as soon as we have enough large slots:
		//    - merge the first one with the second if it is not big compared to it
		//    - then merge the remaining slots by groups of arityLargeSlots, with no constraint on slot sizes.
		if(largeSlots.size() > 1) {
			final SlotSpan fullCompactedSlot = largeSlots.get(0);
			final SlotSpan secondSlot = largeSlots.get(1);
			final ArrayList<SlotSpan> pendingLargeSlots = new ArrayList<SlotSpan>(largeSlots);
			pendingLargeSlots.remove(0);
			// The first slot is merged only when it is under ten times the second. For example, 95
			// against 10 merges, but 100 against 10 does not.
			if(fullCompactedSlot.slotSize < (secondSlot.slotSize * 10)) {
				SlotSpan fullCompact = new SlotSpan(fullCompactedSlot.firstGen, secondSlot.lastGen);
				toBeCompacted.add(fullCompact);
				// Once the second slot is merged with the first, it is dropped from the pending
				// list, so no slot lands in two groups.
				pendingLargeSlots.remove(0);
			}
			// group the remaining large slots by arityLargeSlots
			if(largeSlots.size() >= nbLargeSlots) {			
				for(int i  = 0; i < pendingLargeSlots.size() / arityLargeSlots; i ++ ) {
					toBeCompacted.add(new SlotSpan(pendingLargeSlots.get(i * arityLargeSlots).firstGen, pendingLargeSlots.get((i+1)*arityLargeSlots - 1).lastGen));
				}
			}
		}
		
		return toBeCompacted;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + arityLargeSlots;
		result = prime * result + maxNbSmallSlots;
		result = prime * result + nbLargeSlots;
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
		RealTimeCompactPolicy other = (RealTimeCompactPolicy) obj;
		if (arityLargeSlots != other.arityLargeSlots)
			return false;
		if (maxNbSmallSlots != other.maxNbSmallSlots)
			return false;
		if (nbLargeSlots != other.nbLargeSlots)
			return false;
		return true;
	}
}
