package com.dalvaza.gds;

import com.google.common.base.Preconditions;

/**
 * A span between first generation and last generation of a tier.
 */
public final class SlotSpan {

	/**
	 * Fields are fixed at construction. nbGens counts both ends, so it is always at least 1.
	 */
	public final long nbGens;
	public final long firstGen;
	public final long lastGen;
	public final long slotSize;

	/**
	 * Builds a span from firstGen to lastGen with a slot size of 0.
	 * @see #SlotSpan(long, long, long)
	 */
	public SlotSpan(long firstGen, long lastGen) {
		this(firstGen, lastGen, 0);
	}

	/**
	 * @param firstGen the first generation of the spanning (inclusive).
	 * @param lastGen the last generation of the spanning (inclusive).
	 * @param slotSize the size of the slot.
	 */
	public SlotSpan(long firstGen, long lastGen, long slotSize) {
		// Guava checkArgument throws IllegalArgumentException on failure. firstGen must be 0 or
		// more and no greater than lastGen, and slotSize must be 0 or more.
		Preconditions.checkArgument(firstGen <= lastGen, "Expected firstGen <= lastGen, but %s > %s", firstGen, lastGen);
		Preconditions.checkArgument(firstGen >= 0, "firstGen was %s but >= 0 was expected", firstGen);
		Preconditions.checkArgument(slotSize >= 0, "slotSize was %s but >= 0 was expected", slotSize);
		// Both ends are inclusive: firstGen=4, lastGen=6 gives nbGens=3.
		this.nbGens = lastGen - firstGen + 1;
		this.firstGen = firstGen;
		this.lastGen = lastGen;
		this.slotSize = slotSize;
	}

	@Override
	public String toString()
	{
		return "SlotSpan[" + firstGen + ".." + lastGen + "]";
	}

	/**
	 * Only firstGen and lastGen count here and in equals. Spans that differ only in slotSize are
	 * equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (firstGen ^ (firstGen >>> 32));
		result = prime * result + (int) (lastGen ^ (lastGen >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SlotSpan other = (SlotSpan) obj;
		if (firstGen != other.firstGen) {
			return false;
		}
		if (lastGen != other.lastGen) {
			return false;
		}
		return true;
	}
}
