package com.dalvaza.io;

import java.io.OutputStream;

/**
 * An unsynchronized buffered output stream: fastutil's, under the name the callers use.
 */
public class FastBufferedOutputStream extends it.unimi.dsi.fastutil.io.FastBufferedOutputStream {
    /**
     * Not synchronized: use one instance from one thread at a time.
     */
    public FastBufferedOutputStream(OutputStream os) {
        super(os);
    }
}
