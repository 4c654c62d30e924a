/*
 * Declares the read side of a region: key lookup, random key sampling, key and leaf enumeration
 * over generation ranges or single buckets, fetching one leaf, and reopening one bucket or all of
 * them.
 */
package com.dalvaza.gds.service;

import exa.io2.atom.FPIStream;

import java.io.IOException;

public interface RegionReader {
    public boolean has(byte[] key);
    public byte[] get(byte[] key);
    public byte[] getRandomKey(long rand);
    public FPIStream enumerate(final int from, final int to, final int delta, final byte[] startKey, final boolean withValue) throws IOException;
    public FPIStream enumerate(byte[] startKey, boolean withValue) throws IOException;
    public RegionLeafEnumerator enumerateLeaf(final int from, final int to, final int delta, final byte[] startKey, final boolean stopOnDeleted, final boolean compressed, boolean reverse, boolean sort) throws IOException;
    /**
     * Takes a single generation, while the overload below takes a from..to range.
     */
    public RegionLeafEnumerator enumerateLeafNoLock(final int bucket, final int gen, final byte[] startKey, final boolean compressed, boolean withValue, boolean reverse, boolean sort) throws IOException;
    public RegionLeafEnumerator enumerateLeafNoLock(final int bucket, final int from, final int to, final byte[] startKey, final boolean compressed, boolean withValue, boolean reverse, boolean sort) throws IOException;
    public Iterable<RegionLeafEnumerator> enumerateLeafBySlots(byte[] startKey, boolean compressed) throws IOException;
    /**
     * RegionLeafMultiEnumerator calls this with the bucket, generation range, offset and size it
     * decodes from each merged record, and treats null as a leaf without content.
     */
    public RegionLeaf getLeaf(final int bucket, int from, int to, long offset, int size, boolean compressed, boolean sorted);
    public void reopen(int bucket) throws IOException;
    public void reopen() throws IOException;
}
