package com.dalvaza.flea;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes FLEA fields. An object is a sequence of fields ended by the coded tag 0; a field is
 * the varint (fieldId << 4) | FleaTypeLen position, then its payload. Varints ("Ref") are
 * little-endian groups of 7 bits, each in the high bits of a byte whose bit 0 says "more".
 * The bytes go straight to the underlying stream: nothing is held back until flush().
 * Null strings and lists are not written.
 */
public class FleaOutputStream {
    private final OutputStream out;
    /**
     * Reused scratch space, so one stream must not be written from two threads. Ten bytes fit the
     * longest 64-bit varint.
     */
    private final byte[] buf = new byte[10];

    public FleaOutputStream(OutputStream out) {
        this.out = out;
    }

    /**
     * Example: 300 is written as 0x59 0x04, that is 44 with the "more" bit, then 2.
     */
    private void writeRef64(long v) throws IOException {
        int n = 0;
        while ((v & ~0x7FL) != 0) {
            buf[n++] = (byte) ((v << 1) | 1);
            v >>>= 7;
        }
        buf[n++] = (byte) (v << 1);
        out.write(buf, 0, n);
    }

    private void writeTag(int id, FleaTypeLen type) throws IOException {
        // The enum ordinal is the type number on the wire.
        writeRef64(((long) id << 4) | type.ordinal());
    }

    private void writeUByteArray(String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not chars.
        writeRef64(b.length);
        out.write(b);
    }

    public void writeLongField(int id, long value) throws IOException {
        writeTag(id, FleaTypeLen.Ref);
        writeRef64(value);
    }

    public void writeIntField(int id, int value) throws IOException {
        // A negative int sign-extends and takes 10 bytes.
        writeLongField(id, value);
    }

    public void writeBooleanField(int id, boolean value) throws IOException {
        writeTag(id, FleaTypeLen.Byte);
        out.write(value ? 1 : 0);
    }

    public void writeDoubleField(int id, double value) throws IOException {
        writeTag(id, FleaTypeLen.F64);
        long bits = Double.doubleToLongBits(value);
        for (int i = 0; i < 8; i++) {
            buf[i] = (byte) (bits >>> (8 * i));
        }
        out.write(buf, 0, 8);
    }

    public void writeStringField(int id, String value) throws IOException {
        if (value == null) return;
        writeTag(id, FleaTypeLen.UByteArray);
        writeUByteArray(value);
    }

    public void writeStringarrayField(int id, List<String> values) throws IOException {
        if (values == null) return;
        writeTag(id, FleaTypeLen.StringArray);
        writeRef64(values.size());
        for (String s : values) {
            writeUByteArray(s);
        }
    }

    public void writeObjectarrayField(int id, List<? extends FleaMessage> values) throws IOException {
        if (values == null) return;
        writeTag(id, FleaTypeLen.ObjectArray);
        writeRef64(values.size());
        for (FleaMessage m : values) {
            // Each element writes its own terminating tag 0.
            m.fleaSerialize(this);
        }
    }

    public void writeObjectTermination() throws IOException {
        // A single 0 byte is the varint of tag 0.
        out.write(0);
    }

    public void flush() throws IOException {
        out.flush();
    }
}
