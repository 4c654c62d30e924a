/*
 * The same mutable long holder as BufferIndex, typed to carry a length instead of a position.
 */
package com.dalvaza.util.buffer;

public class BufferLength extends BufferIndex {
    public BufferLength(final long i) {
        super(i);
    }
}
