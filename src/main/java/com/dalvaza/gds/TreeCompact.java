package com.dalvaza.gds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to find how to compact a table using a tree merge algorithm
 * 
 */
public class TreeCompact {
	/*
	 * Split in different intervals at level "depth" 
	 */

	/**
	 * Search a sequence of arity slots at depth "depth" consecutive and return
	 * its start position. Each slot must span at least pow(arity, depth) and
	 * less than pow(arity, depth + 1) generations
	 * 
	 * @return the start position of the sequence or -1 if not found
	 */
	private int searchInternal(List<Gens> slots, int arity, int depth, int from) {
		int cpt_ok = 0;
		int start = -1;
		// Slot span for this depth. With arity 4 and depth 1, len is 4, so spans of 4 to 15
		// generations qualify.
		int len = (int) Math.pow(arity, depth);
		for (int i = 0; i < slots.size(); ++i) {
			Gens slot = slots.get(i);
			// Slots before from are skipped without breaking a run in progress.
			if (slot.from < from) {
				continue;
			}
			// Generation bounds are inclusive: a slot from 3 to 6 spans 4.
			int len_slot = slot.to - slot.from + 1;
			if (len_slot >= len && len_slot < (len * arity)) {
				if (cpt_ok == 0) {
					start = i;
				}
				cpt_ok++;
			} else {
				// A slot that is not in range breaks the run, so the qualifying slots must be next
				// to each other in the list.
				cpt_ok = 0;
				start = -1;
			}
			// Returns as soon as arity such slots in a row are found. With arity 2 and depth 0,
			// the slots 0-0 and 1-1 give start 0.
			if (cpt_ok >= arity) {
				return start;
			}
		}
		return -1;
	}

	/**
	 * Depth representation of the gens to compact
	 */
	static public class Candidate {
		public Gens gens;
		public int depth;

		public Candidate(Gens gens, int depth) {
			this.gens = gens;
			this.depth = depth;
		}
	}

	/**
	 * Tries to select the "quickest (oneshot)" slots to compact. Could be
	 * improved by finding the best candidate (deepSearch=true)
	 */
	private Candidate selectCompact(List<Gens> slots, int arity, int depthMax, int from, boolean deepSearch) {
		Candidate best = null;
		// Depths are tried shallowest first.
		for (int depth = 0; depth < depthMax; ++depth) {
			int start = searchInternal(slots, arity, depth, from);
			if (start >= 0) {
				// The merged range runs from the first slot's from to the last slot's to.
				Gens isolated = new Gens(slots.get(start).from, slots.get(start + arity - 1).to);
				// In deep search, a deeper match that ends at another generation stops the search,
				// keeping the last candidate.
				if ((best != null) && (isolated.to != best.gens.to)) {
					return best;
				}
				if (deepSearch) {
					// The list becomes the slots before start followed by the merged range, so the
					// next depth sees that range as one slot.
					slots = slots.subList(0, start);
					slots.add(isolated);
					best = new Candidate(isolated, depth);
				} else {
					return new Candidate(isolated, depth);
				}
			} else {
				if (best != null) {
					return best;
				}
			}
		}
		return best;
	}

	/**
	 * Suggests a tree slot compact with an arity of arity The depth is
	 * limited to depthMax If the last compaction is not one shot this will
	 * return the latest compaction
	 */
	public Candidate findCompact(Table table, int arity, int depthMax, int from, boolean deepSearch) throws IOException {
		// Auxiliary slots are left out.
		Gens[] slots = table.listSlots(false);
		// No slots means nothing to compact; null is also returned when no run is found.
		if (slots == null || slots.length == 0) {
			return null;
		}
		// Copied into an ArrayList because a deep search adds to the list.
		List<Gens> slotsList = new ArrayList<Gens>();
		for (Gens g : slots) {
			slotsList.add(g);
		}
		return selectCompact(slotsList, arity, depthMax, from, deepSearch);
	}
}
