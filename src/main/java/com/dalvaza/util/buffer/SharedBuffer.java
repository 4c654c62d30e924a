/*
 * A ByteBuffer whose memory is managed by native methods. Its byte order is fixed at construction,
 * and its lifetime ends through destroy. The native library is loaded when the class is
 * initialised.
 */
package com.dalvaza.util.buffer;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIDestroyable;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.annotation.Nonnull;

public class SharedBuffer extends GNIDestroyable {
    @Nonnull
    private final ByteOrder byteOrder;
    @Nonnull
    private       ByteBuffer byteBuffer;
    private long capacity;

    static {
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.util.buffer"));
    }

    public SharedBuffer(final long initialSize) {
        this(ByteOrder.LITTLE_ENDIAN, initialSize);
    }

    public SharedBuffer(@Nonnull final ByteOrder byteOrder, final long initialSize) {
        this.byteOrder = Preconditions.checkNotNull(byteOrder);
        // A newly created ByteBuffer is big-endian, so the requested order is applied to the
        // buffer that initNative returns.
        this.byteBuffer = initNative(initialSize);
        this.byteBuffer.order(this.byteOrder);
    }

    /**
     * Reapplies the stored order to the current buffer, which matters once that buffer object has
     * been replaced, since the field is not final.
     */
    public void initOrder() {
        this.byteBuffer.order(this.byteOrder);
    }

    public ByteBuffer getByteBuffer() {
        return this.byteBuffer;
    }

    public long capacity() {
        // No Java statement in this class assigns this field.
        return this.capacity;
    }

    public native void realloc(long newSize);

    public native void free();

    @Override
    public void destroy() {
        // Native resources are released before the base class's own destroy runs.
        finalizeNative();
        super.destroy();
    }

    private native ByteBuffer initNative(long initialSize);

    private native void finalizeNative();
}
