/*
 * Decodes FLEA-encoded values from an underlying InputStream, one value per call, consuming only
 * that value's bytes. Integers use a 7-bit varint whose lowest bit in each byte flags that another
 * byte follows; signed values add a zigzag step; fixed-width numbers are little-endian. Message
 * classes drive the reading through their own fleaDeserialize and get this same reader, so nested
 * objects and arrays advance one shared stream position. Unknown fields are consumed with
 * skipField after their coded tag, which recurses through nested objects until a zero tag closes
 * each one.
 */
package com.dalvaza.flea;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads FLEA fields (format: see FleaOutputStream). It reads no byte beyond the current
 * field, so several messages can follow each other on one stream.
 */
public class FleaInputStream {
    /**
     * Every read goes straight to this stream with no buffering here, so after a call the caller's
     * stream sits just past the value read.
     */
    private final InputStream in;

    public FleaInputStream(InputStream in) {
        this.in = in;
    }

    /** Reads one unsigned byte. */
    public int readExact() throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException("Truncated FLEA input");
        return b;
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked; len 0 reads nothing, and a
     * negative return before len bytes arrive means the input ended inside the value.
     */
    public void readExact(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) throw new EOFException("Truncated FLEA input");
            off += n;
            len -= n;
        }
    }

    /** True when no byte is left; the stream must support mark. */
    public boolean atEnd() throws IOException {
        // Peeks one byte: mark(1) keeps it available so reset puts it back and the position does
        // not move; without mark support reset throws an IOException.
        in.mark(1);
        boolean end = in.read() < 0;
        in.reset();
        return end;
    }

    public long readRef64() throws IOException {
        long v = 0;
        // At most ten bytes are read (shifts 0, 7, ..., 63); a tenth byte whose flag is still set
        // is rejected as malformed. Example: bytes 0x03, 0x02 give 1 from the first byte (flag
        // set, read on) and 1 shifted by 7 from the second (flag clear), so 129.
        for (int shift = 0; shift < 64; shift += 7) {
            int b = readExact();
            // Drops the flag bit and places the seven payload bits; at shift 63 only the lowest
            // payload bit still fits in the long.
            v |= (long) (b >>> 1) << shift;
            if ((b & 1) == 0) return v;
        }
        throw new IOException("Malformed FLEA varint");
    }

    public long readSignedRef64() throws IOException {
        long v = readRef64();
        // Zigzag decoding, the low bit being the sign: 4 gives 2, 3 gives 1 ^ -1 = -2, and 1 gives
        // -1.
        return (v >>> 1) ^ -(v & 1);
    }

    public int readRef32() throws IOException {
        return (int) readRef64();
    }

    public int readLE32() throws IOException {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            // Least significant byte first: bytes 0x01, 0x02, 0x00, 0x00 give 0x0201, that is 513.
            v |= readExact() << (8 * i);
        }
        return v;
    }

    public long readLE64() throws IOException {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            // Cast to long before shifting, since an int shifted by 32 or more would wrap the
            // shift distance and corrupt the upper bytes.
            v |= (long) readExact() << (8 * i);
        }
        return v;
    }

    /** Returns the coded tag of the next field, 0 at the end of the object. */
    public int readCodedTag() throws IOException {
        // A zero tag ends an object, which skipObject relies on to stop; the low four bits of a
        // tag select the payload layout in skipField.
        return readRef32();
    }

    public long readLongField() throws IOException {
        return readRef64();
    }

    public int readIntField() throws IOException {
        return (int) readRef64();
    }

    public boolean readBooleanField() throws IOException {
        return readExact() != 0;
    }

    public double readDoubleField() throws IOException {
        return Double.longBitsToDouble(readLE64());
    }

    public String readStringField() throws IOException {
        // The prefix counts bytes, not characters; a zero length gives the empty string.
        byte[] b = new byte[readRef32()];
        readExact(b, 0, b.length);
        return new String(b, StandardCharsets.UTF_8);
    }

    public List<String> readStringarrayField() throws IOException {
        int n = readRef32();
        List<String> l = new ArrayList<String>(n);
        for (int i = 0; i < n; i++) {
            l.add(readStringField());
        }
        return l;
    }

    /**
     * Each item is built with the type's no-argument constructor and then fills itself from this
     * stream; a missing or inaccessible constructor becomes an IOException naming the type.
     */
    public <T extends FleaMessage> List<T> readObjectarrayField(Class<T> type) throws IOException {
        int n = readRef32();
        List<T> l = new ArrayList<T>(n);
        for (int i = 0; i < n; i++) {
            T m;
            try {
                m = type.getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException e) {
                throw new IOException("Cannot instantiate " + type.getName(), e);
            }
            // The item reads its own fields from the shared stream, so when it returns the
            // position is at the next item's first byte.
            m.fleaDeserialize(this);
            l.add(m);
        }
        return l;
    }

    private void skipObject() throws IOException {
        int codedTag;
        while ((codedTag = readCodedTag()) != 0) {
            skipField(codedTag);
        }
    }

    /** Skips the payload of a field whose coded tag was just read. */
    public void skipField(int codedTag) throws IOException {
        int n;
        // Only the low four bits of the coded tag matter for skipping; the other bits are ignored
        // here.
        switch (FleaTypeLen.fromPosition((byte) (codedTag & 15))) {
        case Ref:
        case SignedRef:
            readRef64();
            return;
        case Object:
            skipObject();
            return;
        case RefArray:
        case SignedRefArray:
            n = readRef32();
            for (int i = 0; i < n; i++) readRef64();
            return;
        case StringArray:
            n = readRef32();
            // Each string is skipped by its own byte-length prefix.
            for (int i = 0; i < n; i++) skipBytes(readRef32());
            return;
        case ObjectArray:
            n = readRef32();
            for (int i = 0; i < n; i++) skipObject();
            return;
        case Byte:
            skipBytes(1);
            return;
        case F32:
            skipBytes(4);
            return;
        case F64:
            skipBytes(8);
            return;
        case UByteArray:
            skipBytes(readRef32());
            return;
        case F32Array:
            // The count is multiplied as a long, so a large element count times four cannot
            // overflow int.
            skipBytes(4L * readRef32());
            return;
        case F64Array:
            skipBytes(8L * readRef32());
            return;
        }
    }

    private void skipBytes(long n) throws IOException {
        while (n > 0) {
            long k = in.skip(n);
            // InputStream.skip may return 0 even though the stream has not ended; reading one byte
            // instead both makes progress and throws EOFException if the input really is
            // exhausted.
            if (k <= 0) {
                readExact();
                k = 1;
            }
            n -= k;
        }
    }
}
