/*
 * Holds read-access settings for native storage: an access Type plus lock and load flags, with the
 * native side set up by a per-mode init. Sequential, direct and random take no arguments and are
 * shared as lazily built singletons. mmap and pageCache build a new object on every call. equals
 * and hashCode compare the type and the three flags.
 */
package com.dalvaza.gds;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;
import com.google.common.base.Preconditions;

import exa.io2.PageCache;

import javax.annotation.Nonnull;

public class StorageReadParams extends GNINativeObject {

	static {
		System.loadLibrary(GNI.getLibraryName("com.dalvaza.gds"));
	}

	protected static enum Type {
		MMAP,
		SEQUENTIAL,
		RANDOM,
		DIRECT,
		PAGE_CACHE
	}

	/**
	 * Set only by pageCache, after its native init; the only non-final field, and not part of
	 * equals or hashCode.
	 */
	protected PageCache cache;
	protected final boolean lockIndex;
	protected final boolean lockData;
	protected final boolean load;
	protected final Type type;

	/**
	 * Volatile, so a thread that reads a non-null singleton also sees everything written to it
	 * before it was published.
	 */
	private static volatile StorageReadParams sequential = null;
	private static volatile StorageReadParams direct = null;
	private static volatile StorageReadParams random = null;
	/**
	 * One lock guards all three singletons, so building one briefly blocks building the others.
	 */
	private static final Object initLock = new Object();

	/**
	 * Leaves lockIndex, lockData and load false, as every mode except mmap uses.
	 */
	protected StorageReadParams(@Nonnull Type type) {
		this(type, false, false, false);
	}

	protected StorageReadParams(@Nonnull Type type,
	                           boolean lockIndex,
	                           boolean lockData,
			                   boolean load) {
		// checkNotNull throws NullPointerException on a null type, whatever the annotation says.
		this.type = Preconditions.checkNotNull(type);
		this.lockIndex = lockIndex;
		this.lockData = lockData;
        this.load = load;
	}

	private native void mmapInit(boolean lockIndex,
	                             boolean lockData,
			                     boolean load);

	public static StorageReadParams mmap(boolean lockIndex,
	                                     boolean lockData,
			                             boolean load) {
		StorageReadParams param = new StorageReadParams(Type.MMAP, lockIndex, lockData, load);
		// Reads the flags back from the new object, which holds the same values as the arguments.
		param.mmapInit(param.lockIndex, param.lockData, param.load);
		return param;
	}

	private native void sequentialInit();

	/**
	 * Double-checked locking: the second read inside the lock stops two threads from both building
	 * an instance, and the native init runs before the field is assigned, so no caller gets an
	 * instance whose init has not run.
	 */
	public static StorageReadParams sequential() {
		StorageReadParams result = sequential;
		if (result == null) {
			synchronized(initLock) {
				result = sequential;
				if (result == null) {
					result = new StorageReadParams(Type.SEQUENTIAL);
					result.sequentialInit();
					sequential = result;
				}
			}
		}
		return result;
	}

	private native void directInit();

	/**
	 * Same lazily built singleton pattern as sequential.
	 */
	public static StorageReadParams direct() {
		StorageReadParams result = direct;
		if (result == null) {
			synchronized(initLock) {
				result = direct;
				if (result == null) { 
					result = new StorageReadParams(Type.DIRECT);
					result.directInit();
					direct = result;
				}
			}
		}
		return result;
	}

	private native void randomInit();

	/**
	 * Same lazily built singleton pattern, under the same shared lock.
	 */
	public static StorageReadParams random() {
		StorageReadParams result = random;
		if (result == null) {
			synchronized (initLock) {
				result = random;
				if (random == null) {
					result = new StorageReadParams(Type.RANDOM);
					result.randomInit();
					random = result;
				}
			}
		}
		return result;
	}

	private native void pageCacheInit(PageCache cache);

	/**
	 * A new object on every call; the cache is stored only after the native init returns without
	 * throwing.
	 */
	public static StorageReadParams pageCache(PageCache cache) {
		StorageReadParams param = new StorageReadParams(Type.PAGE_CACHE);
		param.pageCacheInit(cache);
		param.cache = cache;
		return param;
	}

	/**
	 * Booleans hash to 1231 or 1237 as in Boolean.hashCode; the null check yields 0, though the
	 * constructor never lets type be null.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (load ? 1231 : 1237);
		result = prime * result + (lockData ? 1231 : 1237);
		result = prime * result + (lockIndex ? 1231 : 1237);
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	/**
	 * The getClass comparison means a StorageEnumParams never equals a plain StorageReadParams,
	 * even with the same type and flags.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StorageReadParams other = (StorageReadParams) obj;
		if (load != other.load)
			return false;
		if (lockData != other.lockData)
			return false;
		if (lockIndex != other.lockIndex)
			return false;
		if (type != other.type)
			return false;
		return true;
	}
}
