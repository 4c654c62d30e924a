/*
 * Base for native string-keyed dictionaries. Entries are read, written and deleted by string key
 * or by long fingerprint; the public overloads forward to private natives, and close releases the
 * native store through nativeFinalize. The subclasses shown create the native store in their
 * constructors.
 */
package com.dalvaza.ds;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

import java.io.Closeable;

public abstract class UBADictionary extends GNINativeObject implements Closeable {
	static {
		System.loadLibrary(GNI.getLibraryName("com.dalvaza.ds"));
	}

	public native byte[] getEntry(String str);

	public native void setEntry(String str, byte[] value);

	/**
	 * String values go through setEntryString, not the byte-array native.
	 */
	public void setEntry(String str, String value) {
		this.setEntryString(str, value);
	}

	// "Automatic" mode..
	public void setEntry(long fp, byte[] value) {
		this.setEntryFP(fp, value);
	}

	public byte[] getEntry(long fp) {
		return this.getEntryFP(fp);
	}

	public native String getEntryString(String str);

	/**
	 * Returns whatever the native delete reports.
	 */
	public boolean delEntry(long fp) {
		return this.delEntryFP(fp);
	}

	public boolean delEntry(String key) {
		return this.delEntryString(key);
	}

	public native void clear();

	@Override
	public void close() {
		this.nativeFinalize();
	}

	private native byte[] getEntryFP(long fp);

	private native void setEntryFP(long fp, byte[] value);

	private native void setEntryString(String key, String data);

	private native boolean delEntryFP(long fp);

	private native boolean delEntryString(String key);
}
