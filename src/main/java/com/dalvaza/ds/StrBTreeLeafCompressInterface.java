package com.dalvaza.ds;

import com.dalvaza.gni.GNINativeObject;

/**
 * Define compression used to compressed leaf of a compressed B-Tree over String keys.
 */
public abstract class StrBTreeLeafCompressInterface extends GNINativeObject {
	
	public native byte[] compress(byte[] data);

	public native byte[] decompress(byte[] data);
	
	static {
		// Loaded once for all subclasses, before their native init can run.
		System.loadLibrary("jnicomdalvazads");
	}
}
