package com.dalvaza.ds;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

public class UBABTree extends GNINativeObject {

    static {
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.ds"));
    }

    public UBABTree(UBABTreeData d) {
        init(d);
        // Holding d keeps the data reachable for as long as this tree; getBTreeData returns it.
        this._ref = d;
    }

    public native byte[] getEntry(byte[] key);

    // Automatically decide what method should be called
    public byte[] getEntry(String key) {
        // String keys go to the string lookup; byte[] keys use the separate native overload.
        return getEntryString(key);
    }

    // Automatically decide what method should be called
    public byte[] getEntry(long fp) {
        return getEntryFP(fp);
    }

    // Use these methods if you are really sure about what you are doing
    public native byte[] getEntryFP(long fp);

    // Use these methods if you are really sure about what you are doing
    public native byte[] getEntryString(String key);

    public UBABTreeData getBTreeData() {
        return this._ref;
    }

    private native void init(UBABTreeData d);

    private UBABTreeData _ref;
}
