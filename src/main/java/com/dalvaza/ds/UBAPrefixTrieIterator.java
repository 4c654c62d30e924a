/*
 * Iterates natively over the entries of a UBATrie whose keys start with a given prefix, reading
 * keys and values as bytes or strings.
 */
package com.dalvaza.ds;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

/**
 * @note : Be mindful of concurrency !!!
 */

public class UBAPrefixTrieIterator extends GNINativeObject {
	static {
		System.loadLibrary(GNI.getLibraryName("com.dalvaza.ds"));
	}

	public UBAPrefixTrieIterator(UBATrie trie, String prefix) {
		// Holding the trie keeps it reachable for as long as this iterator is.
		this.trie = trie;
		this.init(trie, prefix);
	}

	public native boolean next();

	public native byte[] getKey();

	public native byte[] getValue();

	public native String getKeyString();

	public native String getValueString();

	private native void init(UBATrie trie, String prefix);

	private UBATrie trie;
}
