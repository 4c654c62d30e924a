/*
 * Chooses the StorageReader implementation for a storage basename according to the storage type in
 * the params. FSM, COMPACT and LINEAR each get a dedicated class, while ISLAND, STRBTREE and TRIE
 * share the plain StorageReader.
 */
package com.dalvaza.gds;

import com.dalvaza.gds.storage.CompactDictionary;
import com.dalvaza.gds.storage.FSMDictionary;
import com.dalvaza.gds.storage.FSMStorageParams;
import com.dalvaza.gds.storage.LinearDictionary;

import exa.io2.fs.WormFS;

import java.io.IOException;

/** <p>The factory that takes in charge the creation of dictionaries depending on the input configuration.</p> */
public class DictionaryFactory {
    public static StorageReader makeStorageDictionary(
            WormFS fs, String basename,
            StorageParams storageParams,
            StorageReadParams readParams
    )throws IOException{
        switch (storageParams.getType()){
            case FSM:
                // The cast requires FSM params to be FSMStorageParams; any other params class
                // throws ClassCastException.
                return new FSMDictionary(fs, basename, (FSMStorageParams)storageParams, readParams);
            case COMPACT:
                return new CompactDictionary(fs, basename, storageParams, readParams);
            case LINEAR:
                return new LinearDictionary(fs, basename, storageParams, readParams);
            case ISLAND:
            case STRBTREE:
            case TRIE:
                return new StorageReader(fs, basename, storageParams, readParams);
            // Any type not listed above fails with IllegalStateException naming that type.
            default:
                throw  new IllegalStateException("Unknown storageType "+ storageParams.getType().toString());
        }
    }
}
