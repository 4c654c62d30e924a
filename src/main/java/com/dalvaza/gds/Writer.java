/*
 * Declares native methods on an FPOStream subclass that append and delete keys, either as int keys
 * with optional value bytes or as batches of byte-array keys.
 */
package com.dalvaza.gds;

import exa.io2.atom.FPOStream;

import java.io.IOException;

public abstract class Writer extends FPOStream {
	/**
	 * Append a new keyVInt
	 */
	public native void appendInt(int key) throws IOException ;

	public native void appendIntV(int key,
								  byte[] vbuffer) throws IOException ;

	public native void appendByteValues(
			byte [][] keys,
			byte [][] values,
			int nb) throws IOException;

	/**
	 * Deletes all occurrences of keyVInt
	 */
	public native void deleteInt(int key) throws IOException;

	public native void deleteByteKeys(
			byte [][] keys,
			int nb)  throws IOException ;
}
