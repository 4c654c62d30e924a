/*
 * Wraps a natively backed storage dictionary. The constructor passes the filesystem, base name and
 * parameters to native init and then keeps the structure, which getType reads. close releases the
 * native side through nativeFinalize.
 */
package com.dalvaza.gds;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

import exa.io2.fs.WormFS;

import java.io.IOException;

/**
 * Base class for storage readers.
 */
public class StorageReader extends GNINativeObject implements StorageDictionary {
	private native void init(WormFS fs, String basename, StorageParams structure, StorageReadParams params)
			throws IOException;

	protected StorageReader(WormFS fs, String basename, StorageParams structure, StorageReadParams params)
			throws IOException {
		init(fs, basename, structure, params);
		// structure is assigned only after init returns, so an IOException from init stops
		// construction before this field is set.
		this.structure = structure;
	}

	protected final StorageParams structure;

	static {
		// Runs once when the class is first initialized, so the native library is loaded before
		// any native init call.
		System.loadLibrary(GNI.getLibraryName("com.dalvaza.gds"));
	}

	public StorageParams.Type getType() {
		return this.structure.getType();
	};

	/**
	 * Returns thread data, see {@link DictionaryTD}
	 */
	@Override
	public StorageReaderTD threadData() {
		// Each call builds a new StorageReaderTD tied to this reader.
		return new StorageReaderTD(this);
	}

	/**
	 * Closes the reader
	 */
	@Override
	public void close() throws IOException {
		this.nativeFinalize();
	}
}
