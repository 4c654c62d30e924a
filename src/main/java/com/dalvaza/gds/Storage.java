/*
 * Static entry points for storage data on a WormFS, addressed by a basename and a structure.
 * remove is native. create, open and enumerate only construct a StorageBuilder, StorageReader or
 * StorageEnumerator. open and enumerate pass on any IOException from those constructors.
 */
package com.dalvaza.gds;

import exa.io2.fs.WormFS;

import java.io.IOException;

/**
 * Generic operations on storage data.
 */
public class Storage
{
    public static native boolean remove(WormFS fs, String basename, StorageParams structure);

    public static StorageBuilder create(WormFS fs, String basename, StorageParams structure)
    {
        return new StorageBuilder(fs, basename, structure);
    }

	public static StorageReader open(WormFS fs, String basename, StorageParams structure, StorageReadParams params) throws IOException
	{
		return new StorageReader(fs, basename, structure, params);
	}

	public static StorageEnumerator enumerate(WormFS fs, String basename, StorageParams structure, StorageEnumParams params) throws IOException
	{
		return new StorageEnumerator(fs, basename, structure, params);
	}
}
