/*
 * Writes a WormFS file through native code and serves as an atom the store can commit. writer()
 * creates one ByteWriter wrapper on first use and reuses it; close drops it and then closes the
 * native side.
 */
package exa.io2.fs;

import com.dalvaza.gni.GNINativeObject;

import exa.io2.ByteWriter;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public class WormFSWriter extends GNINativeObject implements WormFSAtom, Closeable, Flushable {

	public native String getPath();

	private WormFSWriter() {
	}

    public final ByteWriter writer() {
        if (_writer == null) {
            _writer = new WormFSByteWriter(this);
        }
        return _writer;
    }

	private WormFSByteWriter _writer = null;

	@Override
	public void close() throws IOException {
        // Dropping the wrapper first means a later writer() call builds a new one.
        _writer = null;
        closeNative();
	}

	@Override
	public native void flush() throws IOException;

	public native long tell();

	private native void closeNative() throws IOException;
}
