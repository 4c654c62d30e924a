/*
 * Enumerator that flushes a Ram, set up natively with a show-deleted flag. Added and deleted
 * counts are read natively, and close does nothing on the Java side.
 */
package com.dalvaza.gds;

/**
 * Flushes the content of a given Ram.
 */
public class RamFlusher extends Enumerator
{
    private Ram ram;
    RamFlusher(Ram ram, boolean showDeleted) throws IllegalStateException {
        this.ram = ram;
        init(ram, showDeleted);
    }

    private native void init(Ram r, boolean showDeleted) throws IllegalStateException;

    @Override
    public void close() {}

    public native int addedCount();
    public native int deletedCount();
}
