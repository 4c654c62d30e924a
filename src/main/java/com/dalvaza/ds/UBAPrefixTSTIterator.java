/*
 * Iterates natively over the entries of a UBATST whose keys start with a given prefix, reading
 * keys and values as bytes or strings.
 */
package com.dalvaza.ds;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

public class UBAPrefixTSTIterator extends GNINativeObject {
	static {
		System.loadLibrary(GNI.getLibraryName("com.dalvaza.ds"));
	}

	public UBAPrefixTSTIterator(UBATST tst, String prefix) {
		// Holding the tree keeps it reachable for as long as this iterator is.
		this.tst = tst;
		this.init(tst, prefix);
	}

	public native boolean next();

	public native byte[] getKey();

	public native byte[] getValue();

	public native String getKeyString();

	public native String getValueString();

	private native void init(UBATST tst, String prefix);

	private UBATST tst;
}
