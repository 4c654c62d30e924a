/*
 * A decompressing input filter that supplies native init and release; close releases the native
 * state before the filter itself closes.
 */
package exa.io2;

import java.io.IOException;

class FastLZReader extends InputFilter {
    public FastLZReader(ByteReader rd) {
        super(rd);
    }

    protected native void init(ByteReader reader);
    protected native void release();

    @Override public void close() throws IOException {
        release();
        super.close();
    }
}
