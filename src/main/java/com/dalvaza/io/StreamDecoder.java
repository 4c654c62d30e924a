package com.dalvaza.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the varints of exa.io2 streams ("Ref": little-endian groups of 7 bits, each byte
 * holding (bits << 1) | more) from an input stream.
 */
public class StreamDecoder extends FilterInputStream {
    public StreamDecoder(InputStream in) {
        super(in);
    }

    /** The next Ref varint; EOFException at the end of the stream. */
    public int readRef32() throws IOException {
        int v = 0;
        // At most 5 bytes; a fifth byte still flagged "more" is invalid.
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            v |= (b >>> 1) << shift;
            if ((b & 1) == 0) {
                return v;
            }
        }
        throw new IOException("invalid Ref32 value");
    }

    /** The Ref varint at buf[off]; its size in bytes goes to bytesUsed. */
    public static int decodeRef32(byte[] buf, int off, MutableInteger bytesUsed) throws IOException {
        int v = 0;
        for (int i = 0; i < 5; i++) {
            if (off + i >= buf.length) {
                throw new EOFException("Ref32 value cut at the end of the buffer");
            }
            int b = buf[off + i] & 0xff;
            v |= (b >>> 1) << (7 * i);
            if ((b & 1) == 0) {
                bytesUsed.value = i + 1;
                return v;
            }
        }
        throw new IOException("invalid Ref32 value");
    }

    public static class MutableInteger {
        private int value;

        public MutableInteger() {
        }

        public int intValue() {
            return value;
        }
    }
}
