package com.dalvaza.io;

/**
 * An unsynchronized input stream over a byte array: fastutil's, under the name the callers use.
 */
public class FastByteArrayInputStream extends it.unimi.dsi.fastutil.io.FastByteArrayInputStream {
    /**
     * Not synchronized: use one instance from one thread at a time.
     */
    public FastByteArrayInputStream(byte[] array) {
        super(array);
    }
}
