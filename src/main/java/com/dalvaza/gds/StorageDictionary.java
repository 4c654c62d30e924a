package com.dalvaza.gds;

/**
 * A "dictionary" is the main data structure for reading storage data.
 * 
 * This interface is the {@link Dictionary} interface specialized for storage thread data.
 */
public interface StorageDictionary extends Dictionary<StorageReaderTD>
{
}
