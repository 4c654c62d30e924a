/*
 * Trie dictionary created natively in its constructor; compile writes it to a path.
 */
package com.dalvaza.ds;

public class UBATrie extends UBADictionary {

	public UBATrie() {
		this.init();
	}

	public native void compile(String pathCompiledTrie);

	private native void init();
}
