/*
 * Exposes an ExternDirectBuffer through the provider interface, passing on its byte buffer,
 * capacity and address.
 */
package com.dalvaza.util.buffer;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

public class DirectBufferProvider implements IByteBufferProvider {
    @Nonnull
    private final ExternDirectBuffer directBuffer;

    public DirectBufferProvider(@Nonnull final ExternDirectBuffer directBuffer) {
        this.directBuffer = directBuffer;
    }

    @Override
    public ByteBuffer provideForThreadSafeUse() {
        return this.directBuffer.getByteBuffer();
    }

    @Override
    public ByteBuffer provideForThreadUnsafeUse() {
        // Writer buffers are unsupported here, so ByteBufferImpl bulk put calls fail with this
        // provider.
        throw new RuntimeException("Unsupported operation");
    }

    @Override
    public long capacity() {
        // The capacity comes from the wrapped object's stored value, not from its byte buffer's
        // limit.
        return this.directBuffer.getCapacity();
    }

    long getAddress() {
        return this.directBuffer.getAddress();
    }

    public ExternDirectBuffer getBuffer() {
        return directBuffer;
    }
}
