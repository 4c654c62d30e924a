/*
 * Write side of a region: key puts and removals, fingerprint puts by bucket hash, synchronous or
 * asynchronous flushes optionally into given atoms, and per-bucket slot building with atom commit.
 */
package com.dalvaza.gds.service;

import com.dalvaza.gds.SlotBuilder;

import exa.io2.fs.WormFSAtom;

public interface RegionBuilder {
    public void put(byte[] key, byte[] value);

    public void remove(byte[] key);

    public void putFP(long bucketHash, byte[] fp);

    public void flush();

    public void flush(WormFSAtom[] atoms);

    public void flushAsync();

    public void flushAsync(WormFSAtom[] atoms);

    public SlotBuilder newSlot(int bucket, long from, long to);

    public void commitAtom(SlotBuilder slotBuilder);
}
