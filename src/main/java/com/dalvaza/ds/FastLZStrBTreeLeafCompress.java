package com.dalvaza.ds;

/**
 *
 * Compression leaf functor using FastLZ.
 */
public class FastLZStrBTreeLeafCompress extends StrBTreeLeafCompressInterface {

    public FastLZStrBTreeLeafCompress() {
        // Creates the native compressor; the superclass static block has already loaded the
        // library.
        this.init();
    }

    private native void init();
}
