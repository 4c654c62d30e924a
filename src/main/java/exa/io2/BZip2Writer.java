/*
 * Output filter that compresses to bzip2 into a ByteWriter at a chosen level, optionally with a
 * CRC, backed by native state.
 */
package exa.io2;

import java.io.IOException;

class BZip2Writer extends CompressionWriter {
    public BZip2Writer(ByteWriter wr, Compression.Level level, boolean withCRC) {
        super(wr, level, withCRC);
    }

    protected native void init(ByteWriter writer, int level, boolean withCRC);
    protected native void release();

    /**
     * Native state is released first, then the base class closes the target writer.
     */
    @Override public void close() throws IOException {
        release();
        super.close();
    }
}
