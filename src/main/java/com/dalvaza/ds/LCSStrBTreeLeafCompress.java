/*
 * Leaf compressor for string-key B-trees, set up natively by init.
 */
package com.dalvaza.ds;

public class LCSStrBTreeLeafCompress extends StrBTreeLeafCompressInterface {

    public LCSStrBTreeLeafCompress() {
        this.init();
    }

    private native void init();
}
