/*
 * Enumerator over a Ram's rows, set up natively with a show-deleted flag and a concurrency level.
 * The two-argument constructor uses level 1. Native setup may throw IllegalStateException.
 */
package com.dalvaza.gds;

/**
 * Enumerates the content of a given Ram.
 */
class RamEnumerator extends Enumerator
{
    private Ram ram;
    RamEnumerator(Ram ram, boolean showDeleted) throws IllegalStateException {
        this.ram = ram;
        init(ram, showDeleted, 1);
    }
    RamEnumerator(Ram ram, boolean showDeleted, int concurrencyLevel) throws IllegalStateException {
        this.ram = ram;
        init(ram, showDeleted, concurrencyLevel);
    }

    private native void init(Ram r, boolean showDeleted, int concurrencyLevel) throws IllegalStateException;
}
