/*
 * Wraps a region of a Java byte array as a native ByteBuffer, keeps the array referenced, and
 * destroys the native side on finalization.
 */
package exa.io2;

final class HLBuffer extends ByteBuffer {
    HLBuffer(byte[] array, int off, int len) {
        this.array = array;
        init(array, off, len);
    }

    private native void init(byte[] array, int off, int len);
    @Override public native void destroy();

    @Override protected void finalize() throws Throwable {
        try { destroy(); } finally { super.finalize(); }
    }

    private final byte[] array;
}
