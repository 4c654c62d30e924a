package com.dalvaza.ds;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

public  class UBADeserializedTrie extends GNINativeObject {

	static {
		System.loadLibrary(GNI.getLibraryName("com.dalvaza.ds"));
	}
	public UBADeserializedTrie(UBADeserializedTrieData d) {
		// The data is held before init so it stays reachable for the trie's whole life.
		this.dtrieData = d;
		this.init(d);
	}

	public native byte[] getEntry(String str);
	public native String getEntryString(String str);
	public byte[] getEntry(long fp) {
		return this.getEntryFP(fp);
	}

    protected native byte[] getEntryFP(long fp);

	public UBAMatch[] getEntryApprox(String str, int nbEntries) {
		// Every weight defaults to 1.
		return this.getEntryApprox(str, nbEntries, 1, 1, 1, 1, 1);
	}
	/**
	 * Overrides alpha only; the four penalties stay at 1.
	 */
	public UBAMatch[] getEntryApprox(String str, int nbEntries, float alpha) {
		return this.getEntryApprox(str, nbEntries, alpha, 1, 1, 1, 1);
	}
	/// Gets the i first elements whose key is an approximation of the requested key
	/// alpha is the threshold distance : the distance between 2 returned keys and the query are always smaller than
	/// smallestDist * alpha, where smallestDist is the smallest distance between the query and any turned element
	/// beta is a penalty put on missing letters
	/// gamma is a penalty put on accentuated letters
	/// delta is a penalty put on substituted letters (normal operations)
	/// epsilon is a penalty put on exchanged letters (i.e : plan -> plna)
    public native UBAMatch[] getEntryApprox(String str, int nbEntries, float alpha, float beta, float gamma, float delta, float epsilon);

	private native void init(UBADeserializedTrieData d);

	private UBADeserializedTrieData dtrieData = null;
}
