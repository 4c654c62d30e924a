/*
 * ByteWriter attached natively to a WormFSWriter; closing it closes that writer.
 */
package exa.io2.fs;

import exa.io2.ByteWriter;

import java.io.IOException;

class WormFSByteWriter extends ByteWriter {
	private WormFSWriter parent;
	public WormFSByteWriter(WormFSWriter wr) {
		parent = wr;
		init(wr);
	}
	private native void init(WormFSWriter wr);
	
	public void close() throws IOException {
		parent.close();
	}
	
	/**
	 * No-op finalize, leaving release to close() on the parent writer.
	 */
	@Override protected void finalize() {
		;
	}
}
