package com.dalvaza.gds.service;

import com.dalvaza.gni.GNI;

import exa.io2.atom.FPIStream;

import java.io.IOException;

/*
 * This class is the lazy part ! The iterator next is not synchronized to allow concurrent access with no lock during
 * the native code.
 */
public class LazyDataDeletedSlotEnumerator extends FPIStream {

    /**
     * Streams one slot of the shared enumerator into native code: each call to e.next(slotId)
     * yields that slot's next leaf. The native state is initialised and the global reference added
     * before the first leaf is handed over.
     */
    protected LazyDataDeletedSlotEnumerator(final HTTPRegionLeafBySlotsEnumerator e, final byte[] prefix,
            final int slotId, final boolean prefixOnly) throws IOException {
        this.e = e;
        this.slotId = slotId;
        init(prefix, prefixOnly);
        addGlobalRef();
        // fetch the first leaf of the slot
        final RegionLeaf leaf = e.next(slotId);
        // A null leaf means the slot is exhausted; native code then gets an empty, non-deleted
        // value with no compression format rather than null.
        if (leaf != null) {
            String compressionFormat = null;
            if (leaf.compressionFormat != null) {
                compressionFormat = leaf.compressionFormat.format();
            }
            setLeaf(compressionFormat, leaf.value, leaf.deleted);
        } else {
            setLeaf(null, new byte[0], false);
        }
    }

    /**
     * Called from native code to advance the slot; it uses the same end-of-slot rule as the
     * constructor.
     */
    protected void newLeaf() {
        RegionLeaf leaf = null;
        try {
            leaf = e.next(slotId);
        } catch (final IOException exception) {
            // called from native code, so no checked exception can be thrown here
            throw new RuntimeException(exception);
        }
        if (leaf != null) {
            if (leaf.compressionFormat != null) {
                setLeaf(leaf.compressionFormat.format(), leaf.value, leaf.deleted);
            } else {
                setLeaf(null, leaf.value, leaf.deleted);
            }
        } else {
            setLeaf(null, new byte[0], false);
        }
    }

    @Override
    public void close() throws IOException {
        // Releases the reference taken in the constructor before the parent stream closes.
        deleteGlobalRef();
        super.close();
    }

    /* native methods */
    protected native void addGlobalRef();

    /**
     * Pairs with addGlobalRef; close is the only caller here.
     */
    protected native void deleteGlobalRef();

    private native void init(byte[] prefix, boolean prefixOnly);

    private native void setLeaf(String compressionFormat, byte[] value, boolean deleted);

    private HTTPRegionLeafBySlotsEnumerator e = null;
    private int slotId;

    /** Load the library once when the class is loaded */
    static {
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.gds.service"));
    }
}
