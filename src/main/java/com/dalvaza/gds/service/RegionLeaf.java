/*
 * One region leaf: its key, offset, size, content, generation range, compression format and
 * deleted flag, all fixed at construction. The arrays are stored as passed in, so later changes
 * the caller makes to them show through.
 */
package com.dalvaza.gds.service;

import com.dalvaza.gds.Compression;
import com.dalvaza.gds.Gens;

import java.util.Arrays;

public class RegionLeaf {
    public final byte[] key;
    public final long offset;
    public final int size;
    public final byte[] value;
    public final Gens gens;
    public final com.dalvaza.gds.Compression compressionFormat;
    public final boolean deleted;

    /**
     * Position-only leaf: key, value and gens are null and deleted is false.
     */
    public RegionLeaf(final int size, final long offset, final com.dalvaza.gds.Compression compressionFormat) {
        this.size = size;
        this.offset = offset;
        this.compressionFormat = compressionFormat;
        key = null;
        value = null;
        gens = null;
        deleted = false;
    }

    public RegionLeaf(final int size, final long offset, final com.dalvaza.gds.Compression compressionFormat, final byte[] value) {
        this.size = size;
        this.offset = offset;
        this.compressionFormat = compressionFormat;
        key = null;
        this.value = value;
        gens = null;
        deleted = false;
    }

    public RegionLeaf(final byte[] key, final int size, final long offset, final byte[] value,
            final Gens gens, final com.dalvaza.gds.Compression compressionFormat, final boolean deleted) {
        this.size = size;
        this.offset = offset;
        this.compressionFormat = compressionFormat;
        this.key = key;
        this.value = value;
        this.gens = gens;
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        // Arrays.toString prints every byte of the key and the value, so the text grows with the
        // value's length.
        return "RegionLeaf [gens=" + gens + ", compressionFormat=" + compressionFormat + ", key="
                + Arrays.toString(key) + ", offset=" + offset + ", size=" + size + ", value="
                + Arrays.toString(value) + ", deleted=" + deleted + "]";
    }

}
