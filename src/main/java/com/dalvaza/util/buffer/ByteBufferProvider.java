/*
 * Supplies a plain ByteBuffer in two forms. The original is used for absolute-index operations. A
 * lazily made duplicate is used when callers need to move the position.
 */
package com.dalvaza.util.buffer;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

public class ByteBufferProvider implements IByteBufferProvider {
    private final ByteBuffer byteBuffer;
    private       ByteBuffer byteBufferW;

    public ByteBufferProvider(@Nonnull final ByteBuffer byteBuffer) {
        this.byteBuffer = byteBuffer;
    }

    @Override
    public ByteBuffer provideForThreadSafeUse() {
        return this.byteBuffer;
    }

    @Override
    public ByteBuffer provideForThreadUnsafeUse() {
        // The duplicate is created on first call without synchronization. It copies the position
        // and the order, because duplicate itself resets the order to big-endian.
        if (this.byteBufferW == null) {
            this.byteBufferW = this.byteBuffer.duplicate(); // NOPMD - Thread safety
            this.byteBufferW.position(this.byteBuffer.position());
            this.byteBufferW.order(this.byteBuffer.order());
        }
        return this.byteBufferW;
    }

    @Override
    public long capacity() {
        // Reports the buffer's limit, not its ByteBuffer capacity.
        return this.byteBuffer.limit();
    }
}
