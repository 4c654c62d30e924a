/*
 * Output stream that builds a storage under a basename on a WormFS. It is set up natively from the
 * given structure, and closing it is also native.
 */
package com.dalvaza.gds;

import exa.io2.atom.FPOStream;
import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSAtom;

/**
 * This class is responsible of building a storage.
 */
public class StorageBuilder extends FPOStream implements WormFSAtom
{
    public StorageBuilder(WormFS fs, String basename, StorageParams structure)
    {
        init(fs, basename, structure);
    }

    private native void init(WormFS fs, String basename, StorageParams structure);

    @Override
    public native void close();
}
