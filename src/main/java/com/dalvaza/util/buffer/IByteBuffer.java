/*
 * A random-access byte view addressed by long positions. It offers typed reads and writes in an
 * explicitly chosen byte order, sub-views through slice, copies out as arrays, and java.nio views.
 * It is Comparable so buffers can be sorted.
 */
package com.dalvaza.util.buffer;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

public interface IByteBuffer extends Comparable<IByteBuffer> {
    byte get(long position);

    /**
     * The LE/BE suffix names the order the value is read in; in ByteBufferImpl this is independent
     * of the backing buffer's order.
     */
    int getIntLE(long position);

    int getIntBE(long position);

    long getLongLE(long position);

    long getLongBE(long position);

    short getShortLE(long position);

    short getShortBE(long position);

    double getDouble(long position);

    void put(long position, @Nonnull final byte[] buffer);

    void put(final long position, @Nonnull final IByteBuffer buffer, final long srcPosition, final long length);

    void put(long position, byte value);

    void putIntLE(long position, int value);

    void putIntBE(long position, int value);

    void putLongLE(long position, long value);

    void putLongBE(long position, long value);

    void putShortLE(long position, short value);

    void putShortBE(long position, short value);

    void putDouble(long position, double value);

    long getLength();

    void setMemory(long idx, long len, byte val);

    IByteBuffer slice(long position);

    IByteBuffer slice(long position, long length);

    byte[] asByteArray();

    byte[] asByteArray(int length);

    byte[] asByteArray(long position, int length);

    ExternDirectBuffer asDirectBuffer();

    boolean isDirect();

    ByteBuffer byteBufferView();

    ByteBuffer byteBufferView(long position);

    /**
     * Exposes the provider so callers can reach the underlying ByteBuffer.
     */
    IByteBufferProvider getProvider();
}
