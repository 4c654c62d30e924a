/*
 * Opens a B-tree's data and index files, with an optional Bloom filter file, as a native handle
 * that the tree and iterator classes take as their source.
 */
package com.dalvaza.ds;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

public class UBABTreeData extends GNINativeObject {
	static {
		System.loadLibrary(GNI.getLibraryName("com.dalvaza.ds"));
	}

	/**
	 * Passes a null Bloom filter path to init.
	 */
	public UBABTreeData(String pathData, String pathIndex) {
		this.init(pathData, pathIndex, null);
	}

	public UBABTreeData(String pathData, String pathIndex, String pathBloomFilter) {
		this.init(pathData, pathIndex, pathBloomFilter);
	}

	private native void init(String pathData, String pathIndex, String pathBloomFilter);
}
