package com.dalvaza.ds;

/**
 *
 * Compression leaf functor using LZ4.
 */
public class LZ4StrBTreeLeafCompress extends StrBTreeLeafCompressInterface {

    public LZ4StrBTreeLeafCompress() {
        // Creates the native compressor; the superclass loads the library.
        this.init();
    }

    private native void init();
}
