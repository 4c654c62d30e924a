package com.dalvaza.util.system;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIObject;

/**
 * Allows diffing of allocation by site. This is convenient for monitoring memory usage of
 * a specific portion of code.
 */
public class MemoryDiff extends GNIObject {
    static {
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.util.system"));
    }
    
    /**
     * Initialise memory diff with no minimum settings so all allocation sites are tracked.
     */
    public MemoryDiff() throws NoSuchMethodException {
        // A zero minimum means every allocation site is tracked.
        this(0);
    }
    
    /**
     * Initialise memory diff with specified minimum size. Allocation sites with less bytes
     * are filtered out.
     */
    public MemoryDiff(long minBytes) throws NoSuchMethodException{
        this(minBytes, 0);
    }

    /**
     * Initialise memory diff with specified minimum size and blocks. Allocation sites with less bytes
     * or less blocks are filtered out.
     */
    public MemoryDiff(long minBytes, int minBlocks) throws NoSuchMethodException {
        // Records the starting state in native code; each diff reports against the state it holds.
        init(minBytes, minBlocks);
    }
    
    /**
     * Get a diff with previously obtained memory usage.
     */
    public native String diff() throws NoSuchMethodException;
    
    /**
     * Sets memory state.
     */
    public native void init(long minBytes, int minBlocks) throws NoSuchMethodException;
    
    /**
     * Explicitly destroys memory diff object.
     */
    public native void free();
    
    /**
     * Releases the native state at garbage collection; free can be called earlier to release it
     * sooner.
     */
    protected void finalize() {
        free();
    }
}
