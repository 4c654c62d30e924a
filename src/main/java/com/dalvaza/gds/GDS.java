/*
 * Opens a native data store on a WormFS at a path, lists its tables and hands out Table objects by
 * name. Compressors are registered by name through a static native call.
 */
package com.dalvaza.gds;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

import exa.io2.fs.WormFS;

public class GDS extends GNINativeObject
{
	static
	{
		System.loadLibrary(GNI.getLibraryName("com.dalvaza.gds"));
	}
	
	private WormFS fs;
	
	public GDS(WormFS fs, String path)
	{
		this.fs = fs;
		init(fs, path);
	}
	
	private native void init(WormFS fs, String path);
	
	public native String [] listTables();
	public Table getTable(String tableName)
	{
		return new Table(this, tableName);
	}
	public static native void registerCompressor(String name, Compressor compressor);
}
