package com.dalvaza.gds.policy;

import com.dalvaza.gds.SlotSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A compact policy that tries to compactify slots in order to have slots close to a given size
 * <p>It merges only contiguous slots, by groups of <code>minArity</code> at least</p>
 *
 */
public class SizeCompactPolicy implements CompactPolicy {
	private final long minSize, maxSize, minArity;
	
	 /**
     * Constructs a SizeCompactPolicy with defaults parameter :
     * maximum size for a slot : 200Mb
     * minimum size for a trailing merged chunk : 50Mb
     * minimum arity : 2
     */
    public SizeCompactPolicy() {
        // The defaults are minSize 50 MiB, maxSize 200 MiB and minArity 2.
        this(50 * 1024 * 1024, 4 * 50 * 1024 * 1024, 2);
    }
    
    /**
     * Constructs a SizeCompactPolicy with given parameters
     * @param minSize minimum total size for a chunk ending at the last slot to be merged
     * @param maxSize slots bigger than this size won't be merged
     * @param arity the minimum number of slots to have a mergeSlot
     */
	public SizeCompactPolicy(final long minSize, final long maxSize, final long arity) {
		this.minSize = minSize;
		this.maxSize = maxSize;
		this.minArity = arity;
	}

	

	@Override
	public List<SlotSpan> tryCompact(final List<SlotSpan> spans) {
		if(spans.size() < minArity) {
			return Collections.emptyList();
		}
		
		final List<SlotSpan> res = new ArrayList<SlotSpan>();
		
		for(int i = 0; i< spans.size(); i++) {
			final SlotSpan s0 = spans.get(i);
			// An oversized slot never starts a chunk. As a later slot it pushes the total to
			// maxSize, so it is dropped again below.
			if(s0.slotSize > maxSize) {
				continue;
			}
			
			long totalSize = s0.slotSize;
			int j = i+1;
			while(j < spans.size() && totalSize < maxSize) {
				final SlotSpan s = spans.get(j);
				totalSize += s.slotSize;
				j++;
			}
			// Here j has moved past the slot that reached maxSize, so stepping back 2 excludes it.
			// For example, with max 200 and sizes 80, 80, 60, the total reaches 220 and the chunk
			// keeps only the first two, totalling 160. Reaching exactly maxSize also drops that
			// slot.
			if(totalSize >= maxSize) {
				// we ended because the max size was reached : the last added slot is not kept
				j -= 2;
			} else {
				j--;
			}

			// A chunk that stops at maxSize can never end on the last span. A chunk reaching the
			// end must total at least minSize.
			if(j-i+1 < minArity || 
					(j == spans.size() -1 && totalSize < minSize)) {
				// too few to be included in a compactedSlot
				continue;
			}

			// we found at least :
			// a chunk of minArity slots that should be merged
			final SlotSpan cc = new SlotSpan(s0.firstGen, spans.get(j).lastGen);
			res.add(cc);
			// The loop's i++ resumes right after the chunk, so chunks never overlap.
			i = j; // start back to count a new chunk
		}
		return res;
	}



	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (maxSize ^ (maxSize >>> 32));
		result = prime * result + (int) (minArity ^ (minArity >>> 32));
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
		SizeCompactPolicy other = (SizeCompactPolicy) obj;
		if (maxSize != other.maxSize)
			return false;
		if (minArity != other.minArity)
			return false;
		if (minSize != other.minSize)
			return false;
		return true;
	}
}
