/*
 * A base class for native objects built on a ByteReader; close frees the native side first, then
 * closes the reader.
 */
package exa.io2;

import com.dalvaza.gni.GNINativeObject;

import java.io.Closeable;
import java.io.IOException;

public abstract class FromByteReader extends GNINativeObject implements Closeable {
    /**
     * init runs inside this constructor, before any subclass field initializers have run.
     */
    protected FromByteReader(ByteReader value) {
        br = value;
        init(br);
    }

    protected abstract void init(ByteReader reader);

    @Override public void close() throws IOException {
        nativeFinalize();
        br.close();
    }

    public final ByteReader byteReader() { return br; }

    protected ByteReader br;
}
