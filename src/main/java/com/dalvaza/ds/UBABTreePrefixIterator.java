/*
 * Walks only the B-tree entries whose keys start with a given prefix, through a native cursor over
 * the data object passed in.
 */
package com.dalvaza.ds;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

public class UBABTreePrefixIterator extends GNINativeObject implements UBABTreeAbstractIterator {
	static {
		System.loadLibrary(GNI.getLibraryName("com.dalvaza.ds"));
	}

	public UBABTreePrefixIterator(UBABTreeData d, String prefix) {
		// getBytes uses the platform default charset, so the matched bytes depend on it; the
		// byte-array constructor avoids that.
		this.initPrefix(d, prefix.getBytes());
		// Holding the data object keeps it reachable for as long as this iterator is.
		this._ref = d;
	}

	public UBABTreePrefixIterator(UBABTreeData d, byte[] prefix) {
		this.initPrefix(d, prefix);
		this._ref = d;
	}

	@Override
	public native void next();

	@Override
	public native byte[] getKey();

	@Override
	public native String getKeyString();

	@Override
	public native byte[] getValue();

	@Override
	public native boolean end();

	private native void initPrefix(UBABTreeData d, byte[] prefix);

	private UBABTreeData _ref;

}
