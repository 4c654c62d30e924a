/*
 * Describes a storage structure's layout for native code. Each static factory creates an instance
 * tagged with a Type and then passes sizes and options to a matching native init on that instance.
 * The map, set and lookup forms of one structure share a Type (all three B-tree forms use
 * STRBTREE), so getType tells the family apart but not the form. The FSM factories instead return
 * FSMStorageParams subclasses. The native library is loaded when the class is initialized, before
 * any of its methods can run.
 */
package com.dalvaza.gds;

import com.dalvaza.gds.storage.FSMStorageParams;
import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

import exa.io2.fs.WormFS;

import java.util.Arrays;
import java.util.List;

public class StorageParams extends GNINativeObject {

	protected static final int VARIABLE_KEY_LENGTH = 0;
	public static final int VARIABLE_VALUE_LENGTH = -1;

	static {
		// Loaded in the static initializer so every native method is bound before first use; if
		// loading fails, class initialization fails with it.
		System.loadLibrary(GNI.getLibraryName("com.dalvaza.gds"));
	}

	/**
	 * Set only by the constructor and never changed.
	 */
	private final Type type;

	/**
	 * Structure families; several factories map to the same constant.
	 */
	public static enum Type {
		TRIE,
		STRBTREE,
		FSM,
		LINEAR,
		ISLAND,
		COMPACT
	}

	/**
	 * Protected, so outside the package only these factories and subclasses create instances; each
	 * factory sets the type before running its native init.
	 */
	protected StorageParams(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	/**
	 * Arrays.asList gives a fixed-size list backed by the array from native code: set works, while
	 * add and remove throw UnsupportedOperationException.
	 */
	public List<String> getFiles(String basename) {
		return Arrays.asList(files(basename));
	}

	private native String[] files(String basename);

	/**
	 * Static, so it needs no params instance; it asks native code directly about the structure
	 * stored under the base name.
	 */
	public static native boolean isCompact(WormFS fs, String baseName);

	// STRBTREE

	private native void strBTreeInit(int maxEntries, int elementInLeaf, int bloomSize, String compressor, int nbThreads, int maxValuesSizeInLeaf);

	/**
	 * Full B-tree factory; every shorter strBTree overload ends here.
	 */
	public static StorageParams strBTree(int maxEntries, int elementInLeaf, int bloomSize, String compressor, int nbThreads, int maxValuesSizeInLeaf) {
	    StorageParams param = new StorageParams(Type.STRBTREE);
	    param.strBTreeInit(maxEntries, elementInLeaf, bloomSize, compressor, nbThreads, maxValuesSizeInLeaf);
	    return param;
	}

	public static StorageParams strBTree(int maxEntries, int elementInLeaf, int bloomSize, String compressor, int nbThreads) {
		// nbThreads is given; maxValuesSizeInLeaf defaults to 0.
		return strBTree(maxEntries, elementInLeaf, bloomSize, compressor, nbThreads, 0);
	}

	public static StorageParams strBTree(int maxEntries, int elementInLeaf, int bloomSize, String compressor) {
		// nbThreads and maxValuesSizeInLeaf both default to 0.
		return strBTree(maxEntries, elementInLeaf, bloomSize, compressor, 0, 0);
	}

	public static StorageParams strBTree(int maxEntries, int elementInLeaf, int bloomSize) {
		// No compressor, so null is passed, with 0 for both counts.
		return strBTree(maxEntries, elementInLeaf, bloomSize, null, 0, 0);
	}

	public static StorageParams strBTree(int maxEntries, int elementInLeaf, int bloomSize, int maxValuesSizeInLeaf) {
		// Like the three-size form, but keeps the caller's maxValuesSizeInLeaf.
		return strBTree(maxEntries, elementInLeaf, bloomSize, null, 0, maxValuesSizeInLeaf);
	}

	// STRBTREESET

	private native void strBTreeSetInit(int maxEntries, int elementInLeaf, int bloomSize, String compressor, int nbThreads);

	/**
	 * Tagged STRBTREE like the map form; only the native init differs.
	 */
	public static StorageParams strBTreeSet(int maxEntries, int elementInLeaf, int bloomSize, String compressor, int nbThreads) {
	    StorageParams param = new StorageParams(Type.STRBTREE);
	    param.strBTreeSetInit(maxEntries, elementInLeaf, bloomSize, compressor, nbThreads);
	    return param;
	}

	public static StorageParams strBTreeSet(int maxEntries, int elementInLeaf, int bloomSize, String compressor) {
	    // Builds the instance here instead of delegating, with nbThreads 0.
	    StorageParams param = new StorageParams(Type.STRBTREE);
	    param.strBTreeSetInit(maxEntries, elementInLeaf, bloomSize, compressor, 0);
	    return param;
	}

	public static StorageParams strBTreeSet(int maxEntries, int elementInLeaf, int bloomSize) {
	    // Null compressor and nbThreads 0.
	    return strBTreeSet(maxEntries, elementInLeaf, bloomSize, null, 0);
	}

	// STRBTREELOOKUP

	private native void strBTreeLookupInit(int maxEntries, int offsetSize, int valueLength, int elementInLeaf, int bloomSize, String compressor);

	/**
	 * Lookup form, also tagged STRBTREE; offsetSize and valueLength come before the leaf and bloom
	 * settings.
	 */
	public static StorageParams strBTreeLookup(int maxEntries, int offsetSize, int valueLength, int elementInLeaf, int bloomSize, String compressor) {
	    StorageParams param = new StorageParams(Type.STRBTREE);
	    param.strBTreeLookupInit(maxEntries, offsetSize, valueLength, elementInLeaf, bloomSize, compressor);
        return param;
	}

    public static StorageParams strBTreeLookup(int maxEntries, int offsetSize, int valueLength, int elementInLeaf, int bloomSize) {
        // Null compressor.
        return strBTreeLookup(maxEntries, offsetSize, valueLength, elementInLeaf, bloomSize, null);
    }

	// TRIE

	private native void trieInit(int maxEntries);

	/**
	 * Passes only the entry bound to native code.
	 */
	public static StorageParams trie(int maxEntries) {
		StorageParams param = new StorageParams(Type.TRIE);
		param.trieInit(maxEntries);
		return param;
	}

	// TRIESET

	private native void trieSetInit(int maxEntries);

	public static StorageParams trieSet(int maxEntries) {
		// trieSet and trieLookup share Type.TRIE with trie.
		StorageParams param = new StorageParams(Type.TRIE);
		param.trieSetInit(maxEntries);
		return param;
	}

	// TRIELOOKUP

	private native void trieLookupInit(int maxEntries, int offsetSize, int valueLength);

	public static StorageParams trieLookup(int maxEntries, int offsetSize, int valueLength) {
		StorageParams param = new StorageParams(Type.TRIE);
		param.trieLookupInit(maxEntries, offsetSize, valueLength);
		return param;
	}

	// FSM

	protected native void fsmInit(int maxEntries, int keyLength, int valueLength, int bloomSize);

	/**
	 * The FSM factories return FSMStorageParams subclasses instead of building a plain instance;
	 * fsmInit is protected, so subclasses can call it.
	 */
	public static StorageParams fsm(int maxEntries, int bloomSize) {
		return new FSMStorageParams.Standard(maxEntries, bloomSize);
	}

	public static StorageParams fsm(int maxEntries, int valueLength, int bloomSize) {
		// Forwards the value length along with the entry and bloom sizes.
		return new FSMStorageParams.Standard(maxEntries, valueLength, bloomSize);
	}

	public static StorageParams fsm(int maxEntries, int keyLength, int valueLength, int bloomSize) {
		// Forwards key length too, so both sizes are set explicitly.
		return new FSMStorageParams.Standard(maxEntries, keyLength, valueLength, bloomSize);
	}

	public static StorageParams fsmSet(int maxEntries, int bloomSize) {
		// Set form of the FSM, built by its own subclass.
		return new FSMStorageParams.Set(maxEntries, bloomSize);
	}

	// LINEAR

	private native void linearInit(int maxEntries, int keyLength, int valueLength);

	public static StorageParams linear(int maxEntries, int keyLength, int valueLength) {
		// linear, linearSet and linearLookup all use Type.LINEAR.
		StorageParams param = new StorageParams(Type.LINEAR);
		param.linearInit(maxEntries, keyLength, valueLength);
		return param;
	}

	// LINEARSET

	private native void linearSetInit(int maxEntries, int keyLength);

	public static StorageParams linearSet(int maxEntries, int keyLength) {
		StorageParams param = new StorageParams(Type.LINEAR);
		param.linearSetInit(maxEntries, keyLength);
		return param;
	}

	// LINEARLOOKUP

	private native void linearLookupInit(int maxEntries, int offsetSize, int keyLength, int valueLength);

	public static StorageParams linearLookup(int maxEntries, int offsetSize, int keyLength, int valueLength) {
		StorageParams param = new StorageParams(Type.LINEAR);
		param.linearLookupInit(maxEntries, offsetSize, keyLength, valueLength);
		return param;
	}

	// ISLAND

	private native void islandInit(int maxEntries, int keyLength, int valueLength);

	public static StorageParams island(int maxEntries, int keyLength, int valueLength) {
		// island, islandSet and islandLookup all use Type.ISLAND.
		StorageParams param = new StorageParams(Type.ISLAND);
		param.islandInit(maxEntries, keyLength, valueLength);
		return param;
	}

	// ISLANDSET

	private native void islandSetInit(int maxEntries, int keyLength);

	public static StorageParams islandSet(int maxEntries, int keyLength) {
		StorageParams param = new StorageParams(Type.ISLAND);
		param.islandSetInit(maxEntries, keyLength);
		return param;
	}

	// ISLANDLOOKUP

	private native void islandLookupInit(int maxEntries, int offsetSize, int keyLength, int valueLength);

	public static StorageParams islandLookup(int maxEntries, int offsetSize, int keyLength, int valueLength) {
		StorageParams param = new StorageParams(Type.ISLAND);
		param.islandLookupInit(maxEntries, offsetSize, keyLength, valueLength);
		return param;
	}

	// COMPACT

	private native void compactInit(int maxEntries, int keyLength, int valueLength);

	public static StorageParams compact(int maxEntries, int keyLength, int valueLength) {
		// compact, compactSet and compactLookup all use Type.COMPACT.
		StorageParams param = new StorageParams(Type.COMPACT);
		param.compactInit(maxEntries, keyLength, valueLength);
		return param;
	}

	// COMPACTSET

	private native void compactSetInit(int maxEntries, int keyLength);

	public static StorageParams compactSet(int maxEntries, int keyLength) {
		StorageParams param = new StorageParams(Type.COMPACT);
		param.compactSetInit(maxEntries, keyLength);
		return param;
	}

	// COMPACTLOOKUP

	private native void compactLookupInit(int maxEntries, int offsetSize, int keyLength, int valueLength);

	public static StorageParams compactLookup(int maxEntries, int offsetSize, int keyLength, int valueLength) {
		StorageParams param = new StorageParams(Type.COMPACT);
		param.compactLookupInit(maxEntries, offsetSize, keyLength, valueLength);
		return param;
	}
}
