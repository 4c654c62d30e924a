/*
 * Builds IByteBuffer instances by pairing a backing source with a provider and an implementation
 * class. The source can be a java.nio.ByteBuffer, a SharedBuffer or an ExternDirectBuffer. The
 * byte order set on the backing buffer must agree with the implementation chosen, because the
 * ByteBufferImplLE and ByteBufferImplBE constructors reject a mismatch. The sources offered are
 * heap or direct allocation, wrapping of caller arrays and buffers, and read-only file mapping.
 */
package com.dalvaza.util.buffer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;

import javax.annotation.Nonnull;

public class ByteBufferFactory {
    private ByteBufferFactory() {
        // Forbidden
    }

    public static IByteBuffer newLittleEndianByteBufferOnHeap(final int length) {
        final ByteBuffer buffer = ByteBuffer.allocate(length);
        // The order is set before the provider is built because ByteBufferImplLE checks it in its
        // constructor and would throw on the default big-endian order.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        final IByteBufferProvider provider = new ByteBufferProvider(buffer);
        return new ByteBufferImplLE(provider);
    }

    public static IByteBuffer newBigEndianByteBufferOnHeap(final int length) {
        final ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.order(ByteOrder.BIG_ENDIAN);
        final IByteBufferProvider provider = new ByteBufferProvider(buffer);
        return new ByteBufferImplBE(provider);
    }

    public static IByteBuffer newUnsafeByteBufferOnHeap(final int length) {
        // This is only checked when assertions are enabled; without them a big-endian platform
        // passes straight through.
        assert ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
        final ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        final IByteBufferProvider provider = new ByteBufferProvider(buffer);
        return new UnsafeOnHeapByteBufferImplLE(provider);
    }

    public static IByteBuffer newUnsafeByteBufferDirect(final int length) {
        assert ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
        final ByteBuffer buffer = ByteBuffer.allocateDirect(length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        final IByteBufferProvider provider = new ByteBufferProvider(buffer);
        return new UnsafeDirectByteBufferImplLE(provider);
    }

    public static IByteBuffer newUnsafeByteBuffer(final ByteBuffer buffer) {
        final IByteBufferProvider provider = new ByteBufferProvider(buffer);
        // A heap buffer exposes its array and goes to the on-heap implementation; any other
        // buffer, such as a direct or mapped one, goes to the direct one. The buffer's order is
        // left as the caller set it.
        if (buffer.hasArray()) {
            return new UnsafeOnHeapByteBufferImplLE(provider);
        }
        return new UnsafeDirectByteBufferImplLE(provider);
    }

    public static IByteBuffer newByteBuffer(@Nonnull final SharedBuffer sharedBuffer) {
        // This is built on ByteBufferImplLE, so the SharedBuffer's current buffer must be
        // little-endian or the constructor throws.
        final IByteBufferProvider provider = new SharedBufferProvider(sharedBuffer);
        return new ByteBufferImplLE(provider);
    }

    public static IByteBuffer newUnsafeByteBuffer(@Nonnull final SharedBuffer sharedBuffer) {
        final IByteBufferProvider provider = new SharedBufferProvider(sharedBuffer);
        return new UnsafeDirectByteBufferImplLE(provider);
    }

    public static IByteBuffer newUnsafeByteBuffer(@Nonnull final ExternDirectBuffer directBuffer) {
        final IByteBufferProvider provider = new DirectBufferProvider(directBuffer);
        return new UnsafeDirectByteBufferImplLE(provider);
    }

    public static IByteBuffer newUnsafeByteBuffer(@Nonnull final byte[] source) {
        // ByteBuffer.wrap shares the caller's array, so writes through the result change source
        // and the other way round.
        final ByteBuffer buffer = ByteBuffer.wrap(source);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        final IByteBufferProvider provider = new ByteBufferProvider(buffer);
        return new UnsafeOnHeapByteBufferImplLE(provider);
    }

    public static IByteBuffer newUnsafeByteBuffer(@Nonnull final File file) {
        try {
            // The mapping stays valid after the channel is closed
            try (FileChannel fileChannel = (FileChannel) Files.newByteChannel(file.toPath(), EnumSet.of(StandardOpenOption.READ))) {
                // The whole file is mapped read-only, so any put on the result raises
                // ReadOnlyBufferException.
                final ByteBuffer buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                final IByteBufferProvider provider = new ByteBufferProvider(buffer);
                return new UnsafeDirectByteBufferImplLE(provider);
            }
        } catch (final IOException ex) {
            // An IOException from opening or mapping the file is rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }

    public static IByteBuffer newByteBuffer(@Nonnull final byte[] source) {
        final ByteBuffer buffer = ByteBuffer.wrap(source);
        buffer.order(ByteOrder.BIG_ENDIAN);
        final IByteBufferProvider provider = new ByteBufferProvider(buffer);
        return new ByteBufferImplBE(provider);
    }

    public static IByteBuffer newByteBuffer(@Nonnull final ByteBuffer source) {
        final IByteBufferProvider provider = new ByteBufferProvider(source);
        // The implementation follows the source's current order, which keeps the order check in
        // its constructor satisfied.
        if (ByteOrder.LITTLE_ENDIAN.equals(source.order())) {
            return new ByteBufferImplLE(provider);
        }
        return new ByteBufferImplBE(provider);
    }
}
