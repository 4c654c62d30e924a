package com.dalvaza.pes;

import exa.io2.fs.WormFSAtom;

import java.util.List;

/**
 * Lifecycle listener that monitors events of {@link PES}.
 * 
 *
 */
public interface PESListener {

    /**
     * Called before commit atomics.
     * 
     * @return files to watch
     */
    List<WormFSAtom> onBeforeCommit();

    /**
     * Called when the limit of the PES is reached.
     */
    void onLimitReached();
    
    /**
     * Called when a commit atoms is done. 
     * @param firstKey
     * @param lastKey
     * @param doneAtRef
     */
    void onAfterCommit(long firstKey, long lastKey, long doneAtRef);
}
