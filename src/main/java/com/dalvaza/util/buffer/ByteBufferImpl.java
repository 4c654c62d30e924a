/*
 * Implements IByteBuffer over a provider's ByteBuffer as a window given by an absolute offset and
 * a length. Scalar reads and writes use absolute-index ByteBuffer calls on the shared buffer and
 * leave its position alone. Bulk puts move the position of the provider's writer duplicate and
 * then restore it. Subclasses fix the backing byte order, supply the to*LE/to*BE conversions, and
 * build slices through newByteBuffer so each slice keeps the subclass. Equality, hashing and
 * ordering depend only on the bytes in the window.
 */
package com.dalvaza.util.buffer;

import com.dalvaza.util.CastUtils;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

public abstract class ByteBufferImpl implements IByteBuffer {
    protected final IByteBufferProvider provider;
    /**
     * This is the absolute start of the window in the provider's buffer; every position passed in
     * is relative to it.
     */
    protected final long offset;
    protected       long length;

    ByteBufferImpl(@Nonnull final IByteBufferProvider provider) {
        this.provider = provider;
        this.offset = 0;
        // Long.MAX_VALUE makes getLength follow the provider's limit, so the view covers the whole
        // buffer even if that limit changes.
        this.length = Long.MAX_VALUE;
    }

    ByteBufferImpl(@Nonnull final IByteBufferProvider provider, final long offset, final long length) {
        this.provider = provider;
        this.offset = offset;
        this.length = length;
        // Rejects a window that ends past the buffer's limit; for example, offset 10 and length 95
        // against limit 100 gives 105 and throws.
        if (this.length + this.offset > this.provider.provideForThreadSafeUse().limit()) {
            throw new IllegalArgumentException(
                    "offset=" + this.offset +
                            " length=" + this.length +
                            " limit=" + this.provider.provideForThreadSafeUse().limit());
        }
    }

    protected int applyOffset(final long position) { // NOPMD
        // The sum is narrowed to int because ByteBuffer indexes are ints; for example, offset 8
        // and position 3 give index 11.
        return (int) (this.offset + position);
    }

    protected abstract ByteBufferImpl newByteBuffer(@Nonnull final IByteBufferProvider provider, final long offset, final long length);

    @Override
    public byte get(final long position) {
        return this.provider.provideForThreadSafeUse().get(applyOffset(position));
    }

    @Override
    public int getIntLE(final long position) {
        // getInt reads in the backing buffer's order, and toIntLE swaps the bytes only when that
        // order differs. For example, bytes 01 00 00 00 read big-endian give 0x01000000, which
        // toIntLE reverses to 1.
        return toIntLE(this.getInt(position));
    }

    @Override
    public int getIntBE(final long position) {
        return toIntBE(this.getInt(position));
    }

    @Override
    public long getLongLE(final long position) {
        return toLongLE(this.getLong(position));
    }

    @Override
    public long getLongBE(final long position) {
        return toLongBE(this.getLong(position));
    }

    @Override
    public short getShortLE(final long position) {
        return toShortLE(this.getShort(position));
    }

    @Override
    public short getShortBE(final long position) {
        return toShortBE(this.getShort(position));
    }

    @Override
    public double getDouble(final long position) {
        return this.provider.provideForThreadSafeUse().getDouble(applyOffset(position));
    }

    @Override
    public void put(final long position, @Nonnull final byte[] buffer) {
        // A relative bulk put needs a position, so this works on the provider's writer duplicate
        // rather than the shared buffer. It restores the previous position afterwards so later
        // bulk calls start from the same state.
        final ByteBuffer copyTo = this.provider.provideForThreadUnsafeUse();
        final int originalPosition = copyTo.position();
        copyTo.position(applyOffset(position));
        copyTo.put(buffer);
        copyTo.position(originalPosition);
    }

    @Override
    public void put(final long position, @Nonnull final IByteBuffer buffer, final long srcPosition, final long length) {
        final ByteBuffer copyTo = this.provider.provideForThreadUnsafeUse();
        final int originalPosition = copyTo.position();
        copyTo.position(applyOffset(position));
        // The view starts at srcPosition with position 0, so capping its limit at length makes put
        // copy exactly length bytes.
        final ByteBuffer copyFrom = buffer.byteBufferView(srcPosition);
        copyFrom.limit((int) length);
        copyTo.put(copyFrom);
        copyTo.position(originalPosition);
    }

    @Override
    public void setMemory(final long idx, final long len, final byte val) {
        final ByteBuffer buffer = this.provider.provideForThreadSafeUse();
        final int offset = applyOffset(idx);
        // Writes one byte at a time with absolute puts; a len of zero or less writes nothing.
        for (int i = 0; i < len; ++i) {
            buffer.put(offset + i, val);
        }
    }

    @Override
    public void put(final long position, final byte value) {
        this.provider.provideForThreadSafeUse().put(applyOffset(position), value);
    }

    @Override
    public void putIntLE(final long position,
                         final int value) {
        this.provider.provideForThreadSafeUse().putInt(
                applyOffset(position),
                toIntLE(value));
    }

    @Override
    public void putIntBE(final long position,
                         final int value) {
        this.provider.provideForThreadSafeUse().putInt(
                applyOffset(position),
                toIntBE(value));
    }

    @Override
    public void putLongLE(final long position,
                          final long value) {
        this.provider.provideForThreadSafeUse().putLong(
                applyOffset(position),
                toLongLE(value));
    }

    @Override
    public void putLongBE(final long position,
                          final long value) {
        this.provider.provideForThreadSafeUse().putLong(
                applyOffset(position),
                toLongBE(value));
    }

    @Override
    public void putShortLE(final long position, final short value) {
        this.provider.provideForThreadSafeUse().putShort(
                applyOffset(position),
                toShortLE(value));
    }

    @Override
    public void putShortBE(final long position, final short value) {
        this.provider.provideForThreadSafeUse().putShort(
                applyOffset(position),
                toShortBE(value));
    }

    @Override
    public void putDouble(final long position, final double value) {
        this.provider.provideForThreadSafeUse().putDouble(
                applyOffset(position),
                value);
    }

    @Override
    public long getLength() {
        // For example, length 30, offset 10 and limit 100 give 30. A root view with length
        // Long.MAX_VALUE gives limit minus offset.
        return Math.min(this.length, this.provider.provideForThreadSafeUse().limit() - this.offset);
    }

    @Override
    public IByteBuffer slice(final long position) {
        // The child gets the absolute offset and the remaining length; for example, offset 4,
        // getLength 20 and slice(6) give offset 10 and length 14, which the constructor then
        // checks against the limit.
        return newByteBuffer(this.provider, applyOffset(position), getLength() - position);
    }

    @Override
    public IByteBuffer slice(final long position, final long length) {
        return newByteBuffer(this.provider, applyOffset(position), length);
    }

    @Override
    public byte[] asByteArray() {
        return asByteArray(Integer.MAX_VALUE);
    }

    @Override
    public byte[] asByteArray(final int length) {
        return asByteArray(0, length);
    }

    @Override
    public byte[] asByteArray(final long position, int length) {
        // Clamps the request to the bytes left; for example, getLength 50, position 10 and a
        // request of 100 give 40 bytes.
        length = (int) Math.min(length, getLength() - position);

        // Reads through a duplicate so the shared buffer's position stays unchanged.
        final ByteBuffer duplicate = this.provider.provideForThreadSafeUse().duplicate();
        duplicate.position(applyOffset(position));
        final byte[] res = new byte[length];
        duplicate.get(res, 0, res.length);
        return res;
    }

    @Override
    public ByteBuffer byteBufferView() {
        // With no offset, a duplicate keeps absolute indexes; otherwise a slice rebases index 0 to
        // the window start. In both cases the limit is then set to the window length.
        if (offset == 0) {
            final ByteBuffer buffer = duplicate(this.provider.provideForThreadSafeUse());
            buffer.limit((int) getLength());
            return buffer;
        }
        final ByteBuffer buffer = slice(this.provider.provideForThreadSafeUse(), applyOffset(0));
        buffer.limit((int) getLength());
        return buffer;
    }

    @Override
    public ByteBuffer byteBufferView(final long position) {
        final ByteBuffer buffer = slice(this.provider.provideForThreadSafeUse(), applyOffset(position));
        buffer.limit((int) (getLength() - position));
        return buffer;
    }

    protected abstract int toIntLE(final int value);

    protected abstract int toIntBE(final int value);

    protected abstract long toLongLE(final long value);

    protected abstract long toLongBE(final long value);

    protected abstract short toShortLE(final short value);

    protected abstract short toShortBE(final short value);

    /**
     * ByteBuffer.duplicate and slice both return big-endian buffers whatever the source's order,
     * so both helpers copy the order back explicitly.
     */
    protected static ByteBuffer duplicate(@Nonnull final ByteBuffer source) {
        final ByteBuffer duplicate = source.duplicate();
        duplicate.order(source.order());
        return duplicate;
    }

    protected static ByteBuffer slice(@Nonnull final ByteBuffer source, final int position) {
        final ByteBuffer duplicate = source.duplicate();
        duplicate.position(position);
        final ByteBuffer res = duplicate.slice();
        res.order(source.order());
        return res;
    }

    private int getInt(final long position) {
        return this.provider.provideForThreadSafeUse().getInt(applyOffset(position));
    }

    private long getLong(final long position) {
        return this.provider.provideForThreadSafeUse().getLong(applyOffset(position));
    }

    private short getShort(final long position) {
        return this.provider.provideForThreadSafeUse().getShort(applyOffset(position));
    }

    @Override
    public boolean equals(final Object other) {
        if (other == null || !(other instanceof IByteBuffer)) {
            return false;
        }
        // Any IByteBuffer with the same length and bytes counts as equal, whatever its
        // implementation or byte order.
        final long length = getLength();
        if (length != ((IByteBuffer) other).getLength()) {
            return false;
        }

        for (long i = 0; i < length; ++i) {
            final IByteBuffer buf = (IByteBuffer) other;
            if (get(i) != buf.get(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        final long length = getLength();
        final int longSize = Long.SIZE / Byte.SIZE;
        // Hashes whole 8-byte words read little-endian, then the trailing bytes one by one. For
        // example, length 19 gives words at 0 and 8 and single bytes 16 to 18. Because both
        // subclasses read these words little-endian, equal bytes hash alike, as equals requires.
        final long nbWords = length / longSize;
        int result = 1;
        for (long i = 0; i < nbWords; ++i) {
            final long elem = this.getLongLE(i * longSize);
            // Folds the long into an int the same way Long.hashCode does.
            final int elementHash = (int) (elem ^ (elem >>> 32));
            result = 31 * result + elementHash;
        }
        for (long i = nbWords * longSize; i < length; ++i) {
            final byte elem = this.get(i);
            result = 31 * result + elem;
        }

        return result;
    }

    @Override
    public int compareTo(final IByteBuffer other) {
        final long length1 = this.getLength();
        final long length2 = other.getLength();

        final long length = Math.min(length1, length2);

        for (long i = 0; i < length; ++i) {
            // Compares the bytes after CastUtils.toUnsignedInt and returns the difference at the
            // first mismatch.
            final int b1 = CastUtils.toUnsignedInt(get(i));
            final int b2 = CastUtils.toUnsignedInt(other.get(i));
            if (b1 != b2) {
                return b1 - b2;
            }
        }

        // When the common prefix is equal, the shorter buffer sorts first.
        return length1 < length2 ? -1 : length1 == length2 ? 0 : 1;
    }

    @Override
    public boolean isDirect() {
        return false;
    }

    @Override
    public ExternDirectBuffer asDirectBuffer() {
        // This implementation has no ExternDirectBuffer to return, so it always throws.
        throw new RuntimeException("Unsupported operation");
    }

    @Override
    public IByteBufferProvider getProvider() {
        return this.provider;
    }
}
