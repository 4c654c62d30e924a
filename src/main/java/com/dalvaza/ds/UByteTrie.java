/*
 * Maps string keys or long fingerprints to single byte values in a native trie, sized at init from
 * an estimated entry count and given a default byte up front; close releases it via
 * nativeFinalize.
 */
package com.dalvaza.ds;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

import java.io.Closeable;

public class UByteTrie extends GNINativeObject implements Closeable {
    static {
	System.loadLibrary(GNI.getLibraryName("com.dalvaza.ds"));
    }

    public UByteTrie(byte defaultValue) {
	// Without an estimate, 1000*10, that is 10000 entries, is passed on.
	this(1000*10, defaultValue);
    }

    public UByteTrie(int estimatedNbEntry, byte defaultValue) {
	this.init(estimatedNbEntry, defaultValue);
    }

    public native void clear();

    public native byte getEntry(String str);

    public native void setEntry(String str, byte data);

    public byte getEntry(long fp) {
	return this.getFP(fp);
    }

    public void setEntry(long fp, byte data) {
	this.setFP(fp, data);
    }

    public native byte getFP(long fp);
    public native void setFP(long fp, byte data);

    @Override
    public void close() {
	this.nativeFinalize();
    }

    private native void init(int estimatedNbEntry, byte defaultValue);
}
