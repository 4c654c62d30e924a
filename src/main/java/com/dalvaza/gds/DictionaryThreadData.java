package com.dalvaza.gds;

import com.dalvaza.util.buffer.IByteBuffer;

import java.io.Closeable;

import javax.annotation.Nonnull;

/**
 * A dictionary thread specific interface. You get a dictionary thread data by calling {@link Dictionary#threadData()}. Once done with the thread data, close it.
 * If you never call close, it will be collected at some point but you might end up having several thread data at some point, growing without control, resulting
 * in some resource starvation.
 */
public interface DictionaryThreadData extends Closeable
{

	/**
	 * Checks whether an entry is inside of the dictionary.
	 * @param key The key to check for presence.
	 * @return true if the dictionary contains the entry, false otherwise.
	 */
	boolean hasEntry(@Nonnull IByteBuffer key);
	
	/**
	 * Fetches an entry from the dictionary.
	 * @param key The key of the entry to fetch.
	 * @return A ByteBuffer whose content is the value of the entry, or null if not found.
	 */
	IByteBuffer getEntry(@Nonnull IByteBuffer key);
	
	/**
	 * Gets a random entry from the dictionary.
	 * @param rand A random number picker.
	 * @return A random key.
	 */
	IByteBuffer getRandomKey(long rand);

	/**
	 * Checks whether an entry is deleted in the dictionary.
	 * @param key the key of the entry to check whether it was deleted or not.
	 * @return true if the entry is deleted, false otherwise.
	 */
	boolean isDeleted(@Nonnull IByteBuffer key);
	
	/**
	 * Gives the current number of entries in the current dictionary.
	 * @return the number of entries.
	 */
	int size();
}
