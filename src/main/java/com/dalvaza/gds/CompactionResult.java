/*
 * Holds the outcome of one compaction: a name, the slot span covered, and lists of file names and
 * WormFSAtom entries. Every argument is required to be non-null, and the fields cannot be
 * reassigned after construction.
 */
package com.dalvaza.gds;

import com.google.common.base.Preconditions;

import exa.io2.fs.WormFSAtom;

import java.util.Collections;
import java.util.List;

/** <p>This class is used to wraps the result of a compaction.</p> */
public class CompactionResult {
    protected final String name;
    protected final SlotSpan slotSpan;
    protected final List<String> files;
    protected final List<WormFSAtom> atoms;

    public CompactionResult(final String name,
                            final List<WormFSAtom> atoms,
                            final List<String> files,
                            final SlotSpan slotSpan) {
        // checkNotNull returns its argument, so the null check and the wrapping happen in one
        // step. The unmodifiable view does not copy, so later changes made through the caller's
        // list still show here.
        this.atoms = Collections.unmodifiableList(Preconditions.checkNotNull(atoms, "atoms"));
        this.files = Collections.unmodifiableList(Preconditions.checkNotNull(files, "files"));
        this.slotSpan = Preconditions.checkNotNull(slotSpan, "slotSpan");
        this.name = Preconditions.checkNotNull(name, "name");
    }

    public String getName() {
        return name;
    }

    public SlotSpan getSlotSpan() {
        return slotSpan;
    }

    public List<String> getFiles() {
        return files;
    }

    public List<WormFSAtom> getAtoms() {
        return atoms;
    }

    @Override
    public String toString() {
        // Prints the span's generation bounds but neither files nor atoms.
        return "CompactionResult [name='" + name + "', firstGen='" + slotSpan.firstGen + "', lastGen='" + slotSpan.lastGen + "']";
    }
}
