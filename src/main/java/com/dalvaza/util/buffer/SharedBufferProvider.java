/*
 * Adapts a SharedBuffer to the provider interface. Each call reads the SharedBuffer's current
 * ByteBuffer, so a replaced buffer is picked up.
 */
package com.dalvaza.util.buffer;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

public class SharedBufferProvider implements IByteBufferProvider {
    private final SharedBuffer sharedBuffer;
    // The byte buffer and wrapped byte buffer can change in a realloc
    private       ByteBuffer   byteBufferCache;
    private       ByteBuffer   byteBufferW;

    public SharedBufferProvider(@Nonnull final SharedBuffer sharedBuffer) {
        this.sharedBuffer = sharedBuffer;
        this.byteBufferCache = null;
        this.byteBufferW = null;
    }

    @Override
    public ByteBuffer provideForThreadSafeUse() {
        return this.sharedBuffer.getByteBuffer();
    }

    @Override
    public ByteBuffer provideForThreadUnsafeUse() {
        // This is an identity check. When the SharedBuffer now returns a different ByteBuffer
        // object, the cached writer duplicate belongs to the old one, so a new duplicate is made
        // with the current position and order. Otherwise the same duplicate is reused.
        if (this.byteBufferCache != this.sharedBuffer.getByteBuffer()) {
            this.byteBufferCache = this.sharedBuffer.getByteBuffer();
            this.byteBufferW = this.sharedBuffer.getByteBuffer().duplicate();
            this.byteBufferW.position(this.sharedBuffer.getByteBuffer().position());
            this.byteBufferW.order(this.sharedBuffer.getByteBuffer().order());
        }
        return this.byteBufferW;
    }

    @Override
    public long capacity() {
        // Delegates to the SharedBuffer's own capacity rather than the ByteBuffer's limit.
        return this.sharedBuffer.capacity();
    }
}
