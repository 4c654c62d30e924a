/*
 * A ByteBufferImpl whose backing buffer is in big-endian order, which both constructors verify.
 * Big-endian requests pass values through unchanged, while little-endian requests reverse the
 * bytes. For example, putIntLE with 0x01020304 stores 0x04030201 in big-endian order.
 */
package com.dalvaza.util.buffer;

import java.nio.ByteOrder;

import javax.annotation.Nonnull;

public class ByteBufferImplBE extends ByteBufferImpl {
    public ByteBufferImplBE(@Nonnull final IByteBufferProvider provider) {
        super(provider);
        // Rejects a provider whose buffer is not big-endian, since the conversions below assume
        // that order.
        if (!ByteOrder.BIG_ENDIAN.equals(this.provider.provideForThreadSafeUse().order())) {
            throw new IllegalArgumentException("A big endian provider is expected.");
        }
    }

    ByteBufferImplBE(@Nonnull final IByteBufferProvider provider, final long offset, final long length) {
        super(provider, offset, length);
        if (!ByteOrder.BIG_ENDIAN.equals(this.provider.provideForThreadSafeUse().order())) {
            throw new IllegalArgumentException("A big endian provider is expected.");
        }
    }

    @Override
    protected ByteBufferImpl newByteBuffer(@Nonnull final IByteBufferProvider provider, final long offset, final long length) {
        // Slices stay big-endian and still go through the base constructor's offset and length
        // check.
        return new ByteBufferImplBE(provider, offset, length);
    }

    @Override
    protected int toIntLE(final int value) {
        return Integer.reverseBytes(value);
    }

    @Override
    protected int toIntBE(final int value) {
        return value;
    }

    @Override
    protected long toLongLE(final long value) {
        return Long.reverseBytes(value);
    }

    @Override
    protected long toLongBE(final long value) {
        return value;
    }

    @Override
    protected short toShortLE(final short value) {
        return Short.reverseBytes(value);
    }

    @Override
    protected short toShortBE(final short value) {
        return value;
    }
}
