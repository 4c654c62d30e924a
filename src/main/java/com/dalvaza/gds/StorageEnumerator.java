/*
 * Opens a stream over stored data by passing the file system, base name, structure settings and
 * enumeration settings straight to native initialization.
 */
package com.dalvaza.gds;

import exa.io2.atom.FPIStream;
import exa.io2.fs.WormFS;

import java.io.IOException;

public class StorageEnumerator extends FPIStream {

	public StorageEnumerator(WormFS fs,
			String basename,
			StorageParams structure,
			StorageEnumParams params) throws IOException {
		init(fs, basename, structure, params);
	}

	private native void init(WormFS fs,
			String basename,
			StorageParams structure,
			StorageEnumParams params) throws IOException;

}
