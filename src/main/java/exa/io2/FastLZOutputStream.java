/*
 * An OutputStream that FastLZ-compresses into another OutputStream at Fast level, with CRC
 * enabled.
 */
package exa.io2;

import java.io.OutputStream;

public class FastLZOutputStream extends CompressedOutputStream {
    public FastLZOutputStream(OutputStream os) {
        super(new FastLZWriter(ByteWriter.fromStream(os), Compression.Level.Fast, true));
    }
}
