package com.dalvaza.gds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ArityCompact {
	public static class Candidate {
		final public int firstGen, lastGen;
		public Candidate(int firstGen, int lastGen) {
			this.firstGen = firstGen;
			this.lastGen = lastGen;
		}
	}

	/**
	 * Returns candidates sorted by firstGen, each merging exactly arity contiguous slots of equal
	 * span size. The input list is copied, not changed.
	 */
	public static List<Candidate> findCompacts(List<Gens> slots, int arity) {
	    List<Gens> availableGens = new ArrayList<Gens>(slots);
        List<Candidate> res = new ArrayList<Candidate>();

        // Eliminate all slots are included by others
        for (Iterator<Gens> slotIt = availableGens.iterator(); slotIt.hasNext();) {
            Gens slot = slotIt.next();
            for (Gens otherSlot : availableGens) {
                // Of two slots with the same range, only the first is removed, because it is no
                // longer in the list when the second is checked.
                if (slot != otherSlot && slot.from >= otherSlot.from && slot.to <= otherSlot.to) {
                    slotIt.remove();
                    break;
                }
            }
        }

        // Look for successive slots that can be merged
        boolean mayHaveMoreCompact = true;
        // Example: with arity 2 and slots 1-1, 2-2, 3-3, 4-4 of equal span, pass one yields 1-2
        // and 3-4, and pass two merges these into 1-4.
        while (mayHaveMoreCompact) {
            mayHaveMoreCompact = false;
            // Look at candidates
            for (int i = 0; i < availableGens.size(); i++) {
                // Candidate for compaction
                Gens g0 = availableGens.get(i);
                int found = 1;
                int last = g0.to;
                // Maybe this slot can be merged with others ?
                for (int j = 1; j < arity && i+j < availableGens.size(); j++) {
                    Gens s = availableGens.get(i+j);
                    // Slots must be contiguous
                    if (s.from - last != 1) {
                        break;
                    }
                    last = s.to;
                    // Check same span
                    if (s.spanSize() != g0.spanSize()) {
                        break;
                    }
                    found++;
                }
                if (found == arity) {
                    // The list of slots can be compacted
                    Candidate c = new Candidate(g0.from, availableGens.get(i+found-1).to);
                    res.add(c);
                    mayHaveMoreCompact = true;

                    // Compact slots
                    for (int j = found-1; j >= 0; j--) {
                        availableGens.remove(i+j);
                    }
                    // The merged slot replaces the run in place, so a later pass can merge it
                    // again.
                    availableGens.add(i, new Gens(c.firstGen, c.lastGen));
                }
            }
        }

        // Remove candidates with slot that can be merged into another
        // bigger candidate, or slot that is already compacted
        for (Iterator<Candidate> candidateIt = res.iterator(); candidateIt.hasNext();) {
            Candidate candidate = candidateIt.next();
            boolean removed = false;
            for (Candidate otherCandidate : res) {
                // In the example, 1-2 and 3-4 lie inside 1-4 and are dropped, leaving only 1-4.
                if (candidate != otherCandidate && candidate.firstGen >= otherCandidate.firstGen && candidate.lastGen <= otherCandidate.lastGen) {
                    candidateIt.remove();
                    removed = true;
                    break;
                }
            }
            if (!removed) {
                for (Gens slot : slots) {
                    if (candidate.firstGen >= slot.from && candidate.lastGen <= slot.to) {
                        candidateIt.remove();
                        break;
                    }
                }
            }
        }
        res.sort(Comparator.comparingInt(c -> c.firstGen));
        return res;

	}
	/**
	 * Find the list of arityCompact to be applied to this table.
	 * @return null or a list of *SORTED* "from to" pairs, specifying
	 * the compact process to apply for a manager for this table.
	 * @throws IOException
	 */
	public static List<Candidate> findCompacts(Table table, int arity) throws IOException {
		Gens[] slots = table.listSlots(false);
		// Returns null, not an empty list, when the table has no slots.
		if (slots == null || slots.length == 0) return null;
		List<Gens> slotsList = new ArrayList<Gens>();
		for (Gens g : slots) slotsList.add(g);
		return findCompacts(slotsList, arity);
	}
}
