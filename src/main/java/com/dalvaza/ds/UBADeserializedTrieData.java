/*
 * Loads a serialized trie natively, either from a file path or from bytes already in memory, as
 * the source for tries and trie iterators.
 */
package com.dalvaza.ds;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

public class UBADeserializedTrieData extends GNINativeObject {
	static {
		System.loadLibrary(GNI.getLibraryName("com.dalvaza.ds"));
	}

	public UBADeserializedTrieData(String pathTrie) {
		this.init(pathTrie);
	}

	public UBADeserializedTrieData(byte[] trie) {
		this.initWithBytes(trie);
	}

	private native void init(String pathTrie);

	private native void initWithBytes(byte[] trie);
}
