/*
 * Input filter that decompresses bzip2 data read from a ByteReader, with native state created by
 * init and freed by release.
 */
package exa.io2;

import java.io.IOException;

class BZip2Reader extends InputFilter {
    public BZip2Reader(ByteReader rd) {
        super(rd);
    }

    protected native void init(ByteReader reader);
    protected native void release();

    /**
     * Native state is released before the base class closes the source.
     */
    @Override public void close() throws IOException {
        release();
        super.close();
    }
}
