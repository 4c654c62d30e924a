package com.dalvaza.util.system;

import com.dalvaza.gni.GNI;

/**
 * Allows inspection of (native) memory usage.
 */
public class Memory {
    static {
        // The same native library as the other system classes; loading fails class initialization
        // if it is missing.
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.util.system"));
    }
    
    /**
     * return true if debugging info (call stacks) will be available for allocations.
     */
    public static native boolean debuggingIsEnabled();
    
    /**
     * Check for integrity of the allocator.
     * returns true if everything OK and false if corruption has been detected.
     */
    public static native boolean check() throws NoSuchMethodException;
    
    /**
     * Dumps all memory with pointer addresses.
     */
    public static String dump() throws NoSuchMethodException {
        // Same as dump(false): no stack traces are collected.
        return dump(false);
    }
    
    /**
     * Dump all memory. If stacks is true, try to dump the stack traces that allocated
     * memory, possibly resulting in much more details at the price of a lot of memory.
     */
    public static native String dump(final boolean stacks) throws NoSuchMethodException;
    
    /**
     * Dumps all allocated memory and sorts the resulting in by allocation site.
     */
    public static String dumpSorted() throws NoSuchMethodException {
        // Each overload fills in the next default: 0 bytes, then 0 blocks, then no stacks, so no
        // site is dropped by the thresholds.
        return dumpSorted(0);
    }
    
    /**
     * Dumps all allocated memory and sorts the resulting by allocation site.
     */
    public static String dumpSorted(final long minBytes) throws NoSuchMethodException {
        return dumpSorted(minBytes, 0);
    }
    
    /**
     * Dumps all allocated memory and sorts the resulting by allocation site.
     */
    public static String dumpSorted(final long minBytes, final int minBlocks) throws NoSuchMethodException {
        // Stacks stay off here, avoiding the extra memory a stack dump would need.
        return dumpSorted(minBytes, minBlocks, false);
    }

    /**
     * Dumps all allocated memory and sorts the resulting by allocation site.
     */
    public static native String dumpSorted(final long minBytes, final int minBlocks, final boolean stacks) throws NoSuchMethodException;
    
    /**
     * Dump registered objects.
     */
    public static native void dumpObjectsRegistry();
}
