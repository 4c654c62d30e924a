package com.dalvaza.io;

import java.util.Arrays;

/**
 * An unsynchronized growing byte array output stream: fastutil's, with {@link #toByteArray()}.
 */
public class FastByteArrayOutputStream extends it.unimi.dsi.fastutil.io.FastByteArrayOutputStream {
    /** Returns a copy of the bytes written so far. */
    public byte[] toByteArray() {
        // The backing array may be longer; only the first length bytes are copied.
        return Arrays.copyOf(array, length);
    }
}
