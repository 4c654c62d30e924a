package com.dalvaza.gds;

import java.io.Closeable;

/** <p>A common interface for dictionary. </p> */
public interface Dictionary<TD extends DictionaryThreadData> extends Closeable {

    /**
     * Returns per-thread data typed as TD. The dictionary itself is Closeable.
     */
    TD threadData();

}
