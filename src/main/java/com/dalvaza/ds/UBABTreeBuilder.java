/*
 * Writes a B-tree into a data file and an index file through a native builder created by init in
 * the constructor. Keys go in as strings, long fingerprints or raw byte arrays through the
 * addEntry overloads, flush takes a flag on serializing a TST, and close releases the native
 * builder via nativeFinalize.
 */
package com.dalvaza.ds;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

import java.io.Closeable;

public class UBABTreeBuilder extends GNINativeObject implements Closeable {
	static {
		System.loadLibrary(GNI.getLibraryName("com.dalvaza.ds"));
	}

	/**
	 * Builds without a Bloom filter: init gets a null path and zero expected elements.
	 */
	public UBABTreeBuilder(String pathData, String pathIndex, int indexBlockSize) {
		this.init(pathData, pathIndex, indexBlockSize, null, 0);
	}

	/**
	 * The Bloom filter path and expected element count reach init unchanged.
	 */
	public UBABTreeBuilder(String pathData, String pathIndex, int indexBlockSize, String pathBloomFilter, int nbElts) {
		this.init(pathData, pathIndex, indexBlockSize, pathBloomFilter, nbElts);
	}

	/**
	 * Sets how many elements the native builder puts in each leaf.
	 */
	public native void setNbElementsInLeaves(int i);

	public native int getNbElementsInLeaves();

	// Use this method to add a string key
	public native void addEntry(String key, byte[] value);

	// "Automatic" mode..
	public void addEntry(long fp, byte[] value) {
		this.addEntryFP(fp, value);
	}

	// Use these low-level methods with caution
	public void addEntry(byte[] uba, byte[] value) {
		this.addEntryUBA(uba, value);
	}

	// Use these low-level methods with caution
	protected native void addEntryFP(long fp, byte[] value);

	protected native void addEntryUBA(byte[] uba, byte[] value);

	public native void flush(boolean serializeTST);

	@Override
	public void close() {
		this.nativeFinalize();
	}

	private native void init(String pathData, String pathIndex, int indexBlockSize, String pathBloomFilter, int nbElts);
}
