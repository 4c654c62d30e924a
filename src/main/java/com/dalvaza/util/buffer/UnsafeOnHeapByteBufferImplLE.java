/*
 * Differs from ByteBufferImplLE only in newByteBuffer, which builds this class again, so each
 * buffer the base class creates through that method keeps this type for the given position and
 * length.
 */
package com.dalvaza.util.buffer;

import javax.annotation.Nonnull;

/** A little endian buffer over a Java heap byte buffer. */
public class UnsafeOnHeapByteBufferImplLE extends ByteBufferImplLE {
    UnsafeOnHeapByteBufferImplLE(@Nonnull final IByteBufferProvider provider) {
        super(provider);
    }

    UnsafeOnHeapByteBufferImplLE(@Nonnull final IByteBufferProvider provider, final long position, final long length) {
        super(provider, position, length);
    }

    @Override
    protected ByteBufferImpl newByteBuffer(@Nonnull final IByteBufferProvider provider, final long position, final long length) {
        return new UnsafeOnHeapByteBufferImplLE(provider, position, length);
    }
}
