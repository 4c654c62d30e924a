/*
 * Merges several enumerator streams into one stream of region leaves, using a Merger with the
 * AtomKey comparator. hasNext fetches the next key/value pair into a reusable KV and sets the
 * pending flag. next decodes the value as a fixed little-endian record and, when a RegionReader is
 * set, looks up the leaf's content in the bucket picked by the dispatcher. close must be called to
 * close the merged streams.
 */
package com.dalvaza.gds.service;

import com.dalvaza.gds.Compression;
import com.dalvaza.gds.Enumerator;
import com.dalvaza.gds.Gens;

import exa.io2.ByteReader;
import exa.io2.Comparator;
import exa.io2.atom.FPIStream;
import exa.io2.atom.KV;
import exa.io2.atom.Merger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class RegionLeafMultiEnumerator implements RegionLeafEnumerator {
    @SuppressWarnings("rawtypes")
    protected RegionLeafMultiEnumerator(Iterable<Enumerator> enums, RegionReader reader, RegionBucketDispatcher dispatcher) {
        this.reader = reader;
        this.dispatcher = dispatcher;
        List<FPIStream> readers = new ArrayList<>();
        for(Enumerator e : enums) {
            readers.add(e);
        }
        this.nbBuckets = readers.size();
        this.merger = new Merger(Comparator.AtomKey, readers);
    }
    
    @Override
    public void close() throws IOException {
        this.merger.close();
    }

    @Override
    public boolean hasNext() {
        try {
            // The pending flag keeps a fetched record that has not been consumed, so a second
            // hasNext call returns true without fetching again and no record is skipped.
            if (!this.pending) this.pending = this.merger.fetchKV(this.kv);
            return this.pending;
        }catch(IOException e) {
            // Iterator methods can't throw checked exceptions, so read failures are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public RegionLeaf next() {
        if(!this.hasNext()) {
            throw new NoSuchElementException();
        }
        // The value holds a 4-byte from, a 4-byte to, an 8-byte offset, a 4-byte size and a 1-byte
        // deleted flag, 21 bytes in all. The reads must stay in this order.
        ByteReader br = ByteReader.fromArray(this.kv.value);
        try {
        	int from = br.readLEInt();
        	int to = br.readLEInt();
            long offset = br.readLELong();
            int size = br.readLEInt();
            boolean deleted = false;
            // Only the byte value 1 marks the leaf deleted; any other value is read as not
            // deleted.
            if(br.readByte() == 1) { deleted = true; }
            // a leaf's keys are all in the bucket of its first key
            RegionLeaf ref = this.reader == null ? null
                : this.reader.getLeaf((int)(this.dispatcher.dispatch(this.kv.key) % this.nbBuckets), from, to, offset, size, deleted, true);
            // The bucket given to getLeaf is the dispatcher's result modulo nbBuckets, e.g. 13
            // with 4 buckets gives bucket 1. With no reader, or when no leaf is found, the leaf
            // gets a null value and Compression.None.
            RegionLeaf leaf = new RegionLeaf(this.kv.key, size, offset, ref == null ? null : ref.value, new Gens().init(from, to),
                ref == null ? Compression.None : ref.compressionFormat, deleted);
            // Cleared only after decoding succeeds, so if an IOException is thrown the record
            // stays pending.
            this.pending = false;
            return leaf;
        }catch(IOException e) {
            throw new RuntimeException(e);
        }finally {
            // Close errors are ignored so they can't replace the result or the exception already
            // in flight.
            try { br.close(); } catch(IOException e) {}
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    private final KV kv = new KV();
    private boolean pending = false;
    private final Merger merger;
    private final RegionReader reader;
    private final RegionBucketDispatcher dispatcher;
    private final int nbBuckets;
}
