/*
 * Writes a stream's content for one bucket from a first generation, optionally into given atoms,
 * and flushes the journal.
 */
package com.dalvaza.gds.service;

import exa.io2.atom.FPIStream;
import exa.io2.fs.WormFSAtom;

public interface RegionFlusher {
    void flush(FPIStream toFlush, int bucket, int firstGen);

    public void flush(FPIStream toFlush, WormFSAtom[] atoms, int bucket, int firstGen);

    public void flushJournal();
}
