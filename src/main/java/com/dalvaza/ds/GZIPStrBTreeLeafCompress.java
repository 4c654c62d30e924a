/*
 * Leaf compressor for string-key B-trees, set up natively by init.
 */
package com.dalvaza.ds;

public class GZIPStrBTreeLeafCompress extends StrBTreeLeafCompressInterface {

    public GZIPStrBTreeLeafCompress() {
        this.init();
    }

    private native void init();
}
