/*
 * A mutable long counter that callers pass around so a callee can read, set or advance a shared
 * position in place.
 */
package com.dalvaza.util.buffer;

public class BufferIndex {
    private long i = 0;

    public BufferIndex(final long i) {
        this.i = i;
    }

    public long get() {
        return i;
    }

    public void set(final long i) {
        this.i = i;
    }

    public long getAndIncrement() {
        return i++; // NOPMD
    }

    public void increment() {
        i++; // NOPMD
    }

    public void add(final long val) {
        i += val; // NOPMD
    }
}
