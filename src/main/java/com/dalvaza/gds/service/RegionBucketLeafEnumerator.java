/*
 * Turns the key/value records of an Enumerator into RegionLeaf objects. Each value is decoded as
 * little-endian from and to ints, an offset long, a size int and a deleted byte, where 1 means
 * deleted. With a reader, the leaf's content and compression come from getLeaf; without one, the
 * value stays null and compression is Compression.None.
 */
package com.dalvaza.gds.service;

import com.dalvaza.gds.Compression;
import com.dalvaza.gds.Enumerator;
import com.dalvaza.gds.Gens;

import exa.io2.ByteReader;
import exa.io2.atom.KV;

import java.io.IOException;
import java.util.NoSuchElementException;

class RegionBucketLeafEnumerator implements RegionLeafEnumerator {

    protected RegionBucketLeafEnumerator(final RegionReader reader, final int bucket, final Enumerator e) {
        this.reader = reader;
        this.bucket = bucket;
        this.e = e;
    }

    /**
     * Without a reader, leaves carry only key, position, generations and deleted flag.
     */
    protected RegionBucketLeafEnumerator(final Enumerator e) {
        reader = null;
        bucket = 0;
        this.e = e;
    }

    @Override
    public boolean hasNext() {
        try {
            // pending records that kv already holds an unread record, so calling hasNext twice
            // skips nothing; next clears it after decoding.
            if (!pending) pending = e.fetchKV(kv);
            return pending;
        } catch (final IOException e) {
            // Iterator methods cannot throw IOException, so it is wrapped in an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public RegionLeaf next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        final ByteReader br = ByteReader.fromArray(kv.value);
        try {
            final int from = br.readLEInt();
            final int to = br.readLEInt();
            final long offset = br.readLELong();
            final int size = br.readLEInt();
            boolean deleted = false;
            if (br.readByte() == 1) {
                deleted = true;
            }

            RegionLeaf ref = null;
            if (reader != null) {
                ref = reader.getLeaf(bucket, from, to, offset, size, deleted, true);
            }

            final RegionLeaf leaf = new RegionLeaf(kv.key, size, offset,
                    ref == null ? null : ref.value,
                    new Gens().init(from, to),
                    ref == null ? Compression.None : ref.compressionFormat,
                    deleted);

            pending = false;
            return leaf;
        } catch (final IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                br.close();
            } catch (final IOException e) {
                // Ignore
            }
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
        try {
            e.close();
        } catch (final IOException e) {
            // Ignore
        }
    }

    private final KV kv = new KV();
    private boolean pending = false;
    private final Enumerator e;
    private final RegionReader reader;
    private final int bucket;
}
