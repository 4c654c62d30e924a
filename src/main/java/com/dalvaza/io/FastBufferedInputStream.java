package com.dalvaza.io;

import java.io.InputStream;

/**
 * An unsynchronized buffered input stream: fastutil's, under the name the callers use.
 */
public class FastBufferedInputStream extends it.unimi.dsi.fastutil.io.FastBufferedInputStream {
    /**
     * Not synchronized: use one instance from one thread at a time.
     */
    public FastBufferedInputStream(InputStream is) {
        super(is);
    }
}
