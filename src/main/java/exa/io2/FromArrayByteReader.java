/*
 * A ByteReader over a whole byte array starting at offset zero, keeping the array referenced.
 */
package exa.io2;

final class FromArrayByteReader extends ByteReader {
    FromArrayByteReader(byte[] a) {
        _array = a;
        init(a, 0);
    }

    protected byte[] _array;

    private native void init(byte[] array, int off);
}
