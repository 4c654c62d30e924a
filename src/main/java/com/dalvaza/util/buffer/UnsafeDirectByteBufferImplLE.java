/*
 * Reads and writes primitives at raw native addresses through Unsafe. Every access recomputes the
 * address: a base from the provider (a DirectBufferProvider's getAddress, or else the address
 * field of the provider's ByteBuffer read through Unsafe), plus this buffer's start, plus the
 * position. Unsafe accesses use the machine's native order, so the LE methods pass values through
 * and the BE methods reverse the bytes. Slices made by newByteBuffer share the provider's memory
 * and differ only in start and length. No position is checked against the length here.
 */
package com.dalvaza.util.buffer;

import com.dalvaza.util.UnsafeUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

import sun.misc.Unsafe;

/**
 * A little endian buffer over native memory, read and written at its raw address: the address of
 * an ExternDirectBuffer, or of the direct (or mapped) byte buffer of the other providers.
 */
public class UnsafeDirectByteBufferImplLE extends ByteBufferImpl {
    private static final Unsafe UNSAFE = UnsafeUtils.UNSAFE;
    /**
     * The offset of java.nio.Buffer's private address field. It is used to read the native address
     * behind a provider's direct ByteBuffer.
     */
    private static final long ADDRESS;

    static {
        try {
            ADDRESS = UNSAFE.objectFieldOffset(Buffer.class.getDeclaredField("address"));
        } catch (NoSuchFieldException e) {
            // Without this field no address can be read, so class initialization fails.
            throw new ExceptionInInitializerError(e);
        }
    }

    UnsafeDirectByteBufferImplLE(@Nonnull final IByteBufferProvider provider) {
        // Long.MAX_VALUE leaves getLength bounded only by the provider's capacity.
        this(provider, 0, Long.MAX_VALUE);
    }

    // Not the constructor that checks the provider's byte buffer: an ExternDirectBuffer's is a 1-byte dummy
    UnsafeDirectByteBufferImplLE(@Nonnull final IByteBufferProvider provider, final long position, final long length) {
        super(provider);
        // Added to every position, so this buffer's position 0 lies start bytes into the
        // provider's memory.
        this.start = position;
        this.length = length;
    }

    private final long start;

    private long address(final long position) {
        // The base is fetched on every access; it is not cached in a field.
        final long base = this.provider instanceof DirectBufferProvider
                ? ((DirectBufferProvider) this.provider).getAddress()
                : UNSAFE.getLong(this.provider.provideForThreadSafeUse(), ADDRESS);
        // E.g. base 0x1000, start 16, position 4 gives 0x1014.
        return base + this.start + position;
    }

    @Override
    protected int applyOffset(final long position) {
        // Holds only while start + position fits in an int; larger sums are cut by the cast.
        return (int) (this.start + position);
    }

    @Override
    protected ByteBufferImpl newByteBuffer(@Nonnull final IByteBufferProvider provider, final long position, final long length) {
        // The given position becomes the new buffer's start over the same provider.
        return new UnsafeDirectByteBufferImplLE(provider, position, length);
    }

    @Override
    public long getLength() {
        // E.g. capacity 100, start 40, length Long.MAX_VALUE gives 60.
        return Math.min(this.length, this.provider.capacity() - this.start);
    }

    @Override
    public byte get(final long position) {
        return UNSAFE.getByte(address(position));
    }

    @Override
    public int getIntLE(final long position) {
        return UNSAFE.getInt(address(position));
    }

    @Override
    public int getIntBE(final long position) {
        // Bytes 01 02 03 04 read as 0x04030201 natively on a little-endian machine, and as
        // 0x01020304 after reversal.
        return Integer.reverseBytes(UNSAFE.getInt(address(position)));
    }

    @Override
    public long getLongLE(final long position) {
        return UNSAFE.getLong(address(position));
    }

    @Override
    public long getLongBE(final long position) {
        return Long.reverseBytes(UNSAFE.getLong(address(position)));
    }

    @Override
    public short getShortLE(final long position) {
        return UNSAFE.getShort(address(position));
    }

    @Override
    public short getShortBE(final long position) {
        return Short.reverseBytes(UNSAFE.getShort(address(position)));
    }

    @Override
    public double getDouble(final long position) {
        return UNSAFE.getDouble(address(position));
    }

    @Override
    public void put(final long position, @Nonnull final byte[] buffer) {
        // One bulk copy of the whole array; the null target object makes address(position) an
        // absolute address.
        UNSAFE.copyMemory(buffer, Unsafe.ARRAY_BYTE_BASE_OFFSET, null, address(position), buffer.length);
    }

    @Override
    public void put(final long position, @Nonnull final IByteBuffer buffer, final long srcPosition, final long length) {
        for (long i = 0; i < length; i++) {
            // Copies byte by byte, because the source can be any IByteBuffer. The address is
            // recomputed for each byte.
            UNSAFE.putByte(address(position + i), buffer.get(srcPosition + i));
        }
    }

    @Override
    public void setMemory(final long idx, final long len, final byte val) {
        // Fills len bytes starting at idx with val.
        UNSAFE.setMemory(address(idx), len, val);
    }

    @Override
    public void put(final long position, final byte value) {
        UNSAFE.putByte(address(position), value);
    }

    @Override
    public void putIntLE(final long position, final int value) {
        UNSAFE.putInt(address(position), value);
    }

    @Override
    public void putIntBE(final long position, final int value) {
        UNSAFE.putInt(address(position), Integer.reverseBytes(value));
    }

    @Override
    public void putLongLE(final long position, final long value) {
        UNSAFE.putLong(address(position), value);
    }

    @Override
    public void putLongBE(final long position, final long value) {
        UNSAFE.putLong(address(position), Long.reverseBytes(value));
    }

    @Override
    public void putShortLE(final long position, final short value) {
        UNSAFE.putShort(address(position), value);
    }

    @Override
    public void putShortBE(final long position, final short value) {
        UNSAFE.putShort(address(position), Short.reverseBytes(value));
    }

    @Override
    public void putDouble(final long position, final double value) {
        UNSAFE.putDouble(address(position), value);
    }

    @Override
    public byte[] asByteArray(final long position, int length) {
        // Clamped to the bytes left from position, e.g. length 60, position 50, request 20 gives
        // 10 bytes.
        length = (int) Math.min(length, getLength() - position);
        final byte[] res = new byte[length];
        UNSAFE.copyMemory(null, address(position), res, Unsafe.ARRAY_BYTE_BASE_OFFSET, length);
        return res;
    }

    @Override
    public ByteBuffer byteBufferView(final long position) {
        // No ByteBuffer wraps this memory here, so views are refused.
        throw new UnsupportedOperationException("No byte buffer view of native memory");
    }

    @Override
    public boolean isDirect() {
        return true;
    }

    @Override
    public ExternDirectBuffer asDirectBuffer() {
        // Covers the same memory from this buffer's start, sized by getLength.
        return new ExternDirectBuffer(address(0), getLength());
    }

    /**
     * Byte-order hooks for the base class. LE conversions are the identity and BE ones reverse the
     * bytes, matching the get and put methods above.
     */
    @Override
    protected int toIntLE(final int value) {
        return value;
    }

    @Override
    protected int toIntBE(final int value) {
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
