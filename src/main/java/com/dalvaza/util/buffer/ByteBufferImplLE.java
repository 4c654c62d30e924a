/*
 * A ByteBufferImpl whose backing buffer is little-endian, which both constructors check.
 * Little-endian conversions are identities and big-endian ones reverse the bytes. For example,
 * getIntBE on bytes 00 00 00 01 reads 0x01000000 little-endian, which is reversed to 1.
 */
package com.dalvaza.util.buffer;

import java.nio.ByteOrder;

import javax.annotation.Nonnull;

public class ByteBufferImplLE extends ByteBufferImpl {
    /**
     * This constructor is package-private, so code outside the package gets instances through
     * ByteBufferFactory.
     */
    ByteBufferImplLE(@Nonnull final IByteBufferProvider provider) {
        super(provider);
        if (!ByteOrder.LITTLE_ENDIAN.equals(this.provider.provideForThreadSafeUse().order())) {
            throw new IllegalArgumentException("A little endian provider is expected.");
        }
    }

    ByteBufferImplLE(@Nonnull final IByteBufferProvider provider, final long position, final long length) {
        super(provider, position, length);
        if (!ByteOrder.LITTLE_ENDIAN.equals(this.provider.provideForThreadSafeUse().order())) {
            throw new IllegalArgumentException("A little endian provider is expected.");
        }
    }

    @Override
    protected ByteBufferImpl newByteBuffer(@Nonnull final IByteBufferProvider provider, final long position, final long length) {
        // Keeps slices little-endian; the position argument is the absolute offset already
        // computed by the caller.
        return new ByteBufferImplLE(provider, position, length);
    }

    @Override
    protected int toIntLE(final int value) {
        return value;
    }

    @Override
    protected int toIntBE(final int value) {
        // The same method serves values just read and values about to be written, because
        // reversing bytes is its own inverse.
        return Integer.reverseBytes(value);
    }

    @Override
    protected long toLongLE(final long value) {
        return value;
    }

    @Override
    protected long toLongBE(final long value) {
        return Long.reverseBytes(value);
    }

    @Override
    protected short toShortLE(final short value) {
        return value;
    }

    @Override
    protected short toShortBE(final short value) {
        return Short.reverseBytes(value);
    }
}
