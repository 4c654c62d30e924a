/*
 * Iterates over the entries of loaded trie data, with keys and values readable as bytes or as
 * strings.
 */
package com.dalvaza.ds;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

public class UBADeserializedTrieIterator extends GNINativeObject {
    static {
	System.loadLibrary(GNI.getLibraryName("com.dalvaza.ds"));
    }
    public UBADeserializedTrieIterator(UBADeserializedTrieData data) {
	// Stored so the trie data stays reachable from Java for as long as this iterator is.
	this.data = data;
	this.init(data);
    }
    /**
     * Reports the outcome of advancing as a boolean instead of a separate end check.
     */
    public native boolean next();
    public native byte[] getKey();
    public native byte[] getValue();
    public native String getKeyString();
    public native String getValueString();

    protected native void init(UBADeserializedTrieData data);
    private UBADeserializedTrieData data = null;

}
