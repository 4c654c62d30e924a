/*
 * Handle to a share file opened for reading; DataShareStorage.close closes its reader.
 */
package com.dalvaza.ds.share2;

import exa.io2.ByteReader;
import exa.io2.fs.WormFSReader;

public class ByteReaderFileHandle extends FileHandle {
    WormFSReader wormFSReader;
    public ByteReader byteReader;
}
