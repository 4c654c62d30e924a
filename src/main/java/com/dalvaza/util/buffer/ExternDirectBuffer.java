/*
 * Holds a raw address and a capacity, plus a ByteBuffer handed out by getByteBuffer. That
 * ByteBuffer is a duplicate of a one-byte heap buffer created in the constructor. It is not
 * derived from the address or the capacity.
 */
package com.dalvaza.util.buffer;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

public class ExternDirectBuffer {
    protected volatile long address;
    protected          long capacity = 0;

    @Nonnull
    protected final ByteBuffer buffer;
    @Nonnull
    protected       ByteBuffer bufferInstance;

    public ExternDirectBuffer() {
        this.address = 0;
        this.buffer = ByteBuffer.allocate(1);
        this.bufferInstance = buffer.duplicate();
    }

    public ExternDirectBuffer(final long address, final long capacity) {
        // this() sets up both buffers before the address and capacity are stored.
        this();
        this.capacity = capacity;
        this.address = address;
    }

    public long getCapacity() {
        return capacity;
    }

    public long getAddress() {
        return address;
    }

    public ByteBuffer getByteBuffer() {
        return this.bufferInstance;
    }
}
