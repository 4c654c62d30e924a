/*
 * Builds immutable sets of enumeration options that add a depth limit and four filter flags to the
 * read-access settings of StorageReadParams. Each access mode (mmap, sequential, direct, random,
 * page cache) has one full factory. That factory runs a private constructor to fix the Java
 * fields, then calls the matching native init on the new instance with the same values plus a key
 * prefix. Every shorter overload fills in defaults and ends in that full factory. The prefix and
 * the page cache reach only native code and are kept in no Java field here, so equals and hashCode
 * see only the type, the lock and load flags, depthLimit and the four flags.
 */
package com.dalvaza.gds;

import exa.io2.PageCache;

import javax.annotation.Nonnull;

/**
 * Both constructors are private, so instances come only from the static factories, where the Java
 * fields and the native state are set together from the same arguments.
 */
public class StorageEnumParams extends StorageReadParams {

	/**
	 * Passed unchanged to native code as well; every overload that takes no depth argument passes
	 * -1.
	 */
	protected final int depthLimit;
	/**
	 * Stored exactly as given; the deprecated overloads default leafOnly and prefixOnly to false
	 * and withData and withDeleted to true.
	 */
	protected final boolean leafOnly;
	protected final boolean prefixOnly;
	protected final boolean withData;
	protected final boolean withDeleted;

	/**
	 * Used by the sequential, direct, random and page-cache factories; it calls super(type), so
	 * lockIndex, lockData and load always end up false for those modes.
	 */
	private StorageEnumParams(@Nonnull Type type,
	                          int depthLimit,
	                          boolean leafOnly,
	                          boolean prefixOnly,
	                          boolean withData,
	                          boolean withDeleted) {
		super(type);

		this.depthLimit = depthLimit;
		this.leafOnly = leafOnly;
		this.prefixOnly = prefixOnly;
		this.withData = withData;
		this.withDeleted = withDeleted;
	}

	/**
	 * Used only by the full mmap factory, the one mode whose lock and load flags are kept on the
	 * Java side and so take part in equals and hashCode.
	 */
	private StorageEnumParams(@Nonnull Type type,
	                          boolean lockIndex,
	                          boolean lockData,
	                          boolean load,

	                          int depthLimit,
	                          boolean leafOnly,
	                          boolean prefixOnly,
	                          boolean withData,
	                          boolean withDeleted) {
		super(type, lockIndex, lockData, load);

		this.depthLimit = depthLimit;
		this.leafOnly = leafOnly;
		this.prefixOnly = prefixOnly;
		this.withData = withData;
		this.withDeleted = withDeleted;
	}

	/**
	 * Receives every mmap setting, including the prefix, which no Java field keeps.
	 */
	private native void mmapInit(boolean lockIndex,
	                             boolean lockData,
	                             boolean load,

	                             byte[] prefix,
	                             int depthLimit,
	                             boolean leafOnly,
	                             boolean prefixOnly,
	                             boolean withData,
	                             boolean withDeleted);

	/**
	 * The object must exist before the native init runs, because the init is an instance method;
	 * the same arguments go to both so the Java fields and the native state agree. Example:
	 * mmap(true, false, true, p, 3, true, false, true, false) gives an MMAP instance with
	 * lockIndex true, lockData false, load true, depthLimit 3, leafOnly true and withDeleted
	 * false.
	 */
	public static StorageEnumParams mmap(boolean lockIndex,
	                                     boolean lockData,
	                                     boolean load,

	                                     byte[] prefix,
	                                     int depthLimit,
	                                     boolean leafOnly,
	                                     boolean prefixOnly,
	                                     boolean withData,
	                                     boolean withDeleted) {
		StorageEnumParams param =
				new StorageEnumParams(Type.MMAP,
				                      lockIndex,
				                      lockData,
						              load,

				                      depthLimit,
				                      leafOnly,
				                      prefixOnly,
				                      withData,
				                      withDeleted);
		param.mmapInit(lockIndex,
		               lockData,
		               load,

		               prefix,
		               depthLimit,
		               leafOnly,
		               prefixOnly,
		               withData,
		               withDeleted);
		return param;
	}

    @Deprecated
	public static StorageEnumParams mmap(boolean lockIndex,
			boolean lockData,
			boolean load,
			byte[] prefix,
	        int depthLimit) {
		// Keeps the old five-argument form working: leafOnly and prefixOnly false, withData and
		// withDeleted true.
		return mmap(lockIndex, lockData, load, prefix, depthLimit, false, false, true, true);
	}

	public static StorageEnumParams mmap(boolean lockIndex,
			boolean lockData,
			boolean load,
			byte[] prefix,
			boolean leafOnly,
			boolean prefixOnly,
			boolean withData,
			boolean withDeleted) {
		// No depth argument, so depthLimit is -1; the prefix and all four flags pass through.
		return mmap(lockIndex, lockData, load, prefix, -1, leafOnly, prefixOnly, withData, withDeleted);
	}

    @Deprecated
	public static StorageEnumParams mmap(boolean lockIndex,
			boolean lockData,
			boolean load,
			byte[] prefix) {
		// Resolves to the eight-argument form, so depthLimit becomes -1 and the flags take the old
		// defaults.
		return mmap(lockIndex, lockData, load, prefix, false, false, true, true);
	}

	public static StorageEnumParams mmap(boolean lockIndex,
			boolean lockData,
			boolean load,
	        int depthLimit,
			boolean leafOnly,
			boolean withData,
			boolean withDeleted) {
		// Without a prefix, null is passed and prefixOnly is forced to false whatever the caller
		// wants.
		return mmap(lockIndex, lockData, load, null, depthLimit, leafOnly, false, withData, withDeleted);
	}

    @Deprecated
	public static StorageEnumParams mmap(boolean lockIndex,
			boolean lockData,
			boolean load,
			int depthLimit) {
		// Chains through the seven-argument form, so the prefix is null and prefixOnly false, with
		// leafOnly false and withData and withDeleted true.
		return mmap(lockIndex, lockData, load, depthLimit, false, true, true);
	}

	public static StorageEnumParams mmap(boolean lockIndex,
			boolean lockData,
			boolean load,
			boolean leafOnly,
			boolean withData,
			boolean withDeleted) {
		// Neither prefix nor depth: null prefix, depthLimit -1 and prefixOnly false.
		return mmap(lockIndex, lockData, load, null, -1, leafOnly, false, withData, withDeleted);
	}

    @Deprecated
	public static StorageEnumParams mmap(boolean lockIndex,
			boolean lockData,
			boolean load) {
		// Resolves to the six-argument form with leafOnly false and withData and withDeleted true,
		// so every setting except the lock and load flags is a default.
		return mmap(lockIndex, lockData, load, false, true, true);
	}

	/**
	 * Unlike mmapInit it takes no lock or load flags, matching the constructor that leaves them
	 * false.
	 */
	private native void sequentialInit(byte[] prefix,
	                                   int depthLimit,
	                                   boolean leafOnly,
	                                   boolean prefixOnly,
	                                   boolean withData,
	                                   boolean withDeleted);

	/**
	 * Builds the Java object first, then hands the same values plus the prefix to the native init.
	 */
	public static StorageEnumParams sequential(byte[] prefix,
	                                           int depthLimit,
	                                           boolean leafOnly,
	                                           boolean prefixOnly,
	                                           boolean withData,
	                                           boolean withDeleted) {
		StorageEnumParams param =
				new StorageEnumParams(Type.SEQUENTIAL,
					                  depthLimit,
					                  leafOnly,
					                  prefixOnly,
					                  withData,
					                  withDeleted);
		param.sequentialInit(prefix, depthLimit, leafOnly, prefixOnly, withData, withDeleted);
		return param;
	}

	public static StorageEnumParams sequential(byte[] prefix,
	                                           boolean leafOnly,
	                                           boolean prefixOnly,
	                                           boolean withData,
	                                           boolean withDeleted) {
		// Passes -1 as depthLimit, the value used wherever no depth is given.
		return sequential(prefix, -1, leafOnly, prefixOnly, withData, withDeleted);
	}

	public static StorageEnumParams sequential(int depthLimit,
	                                           boolean leafOnly,
	                                           boolean withData,
	                                           boolean withDeleted) {
		// With no prefix, prefixOnly is always false.
		return sequential(null, depthLimit, leafOnly, false, withData, withDeleted);
	}

    @Deprecated
	public static StorageEnumParams sequential(int depthLimit,
			boolean leafOnly,
			boolean prefixOnly,
			boolean withData,
			boolean withDeleted) {
		// The prefixOnly argument is ignored: the call goes to the four-argument form, which
		// passes false.
		return sequential(depthLimit, leafOnly, withData, withDeleted);
	}

	public static StorageEnumParams sequential(boolean leafOnly,
	                                           boolean withData,
	                                           boolean withDeleted) {
		// Null prefix, depthLimit -1 and prefixOnly false.
		return sequential(null, -1, leafOnly, false, withData, withDeleted);
	}

    @Deprecated
	public static StorageEnumParams sequential(boolean leafOnly,
			boolean prefixOnly,
			boolean withData,
			boolean withDeleted) {
		// prefixOnly is dropped here as well; only leafOnly, withData and withDeleted are
		// forwarded.
		return sequential(leafOnly, withData, withDeleted);
	}

	/**
	 * The depth arrives under the name limit but is the same depthLimit value the factory stores.
	 */
	private native void directInit(byte[] prefix,
	                               int limit,
	                               boolean leafOnly,
	                               boolean prefixOnly,
	                               boolean withData,
	                               boolean withDeleted);

	public static StorageEnumParams direct(byte[] prefix,
	                                       int depthLimit,
	                                       boolean leafOnly,
	                                       boolean prefixOnly,
	                                       boolean withData,
	                                       boolean withDeleted) {
		// Same order as the other modes: construct with Type.DIRECT, then run the native init on
		// that instance.
		StorageEnumParams param =
				new StorageEnumParams(Type.DIRECT,
						              depthLimit,
						              leafOnly,
						              prefixOnly,
						              withData,
						              withDeleted);
		param.directInit(prefix, depthLimit, leafOnly, prefixOnly, withData, withDeleted);
		return param;
	}

	public static StorageEnumParams direct(byte[] prefix,
	                                       boolean leafOnly,
	                                       boolean prefixOnly,
	                                       boolean withData,
	                                       boolean withDeleted) {
		// depthLimit -1 when no depth is given.
		return direct(prefix, -1, leafOnly, prefixOnly, withData, withDeleted);
	}

	public static StorageEnumParams direct(int depthLimit,
	                                       boolean leafOnly,
	                                       boolean withData,
	                                       boolean withDeleted) {
		// Null prefix forces prefixOnly to false.
		return direct(null, depthLimit, leafOnly, false, withData, withDeleted);
	}

    @Deprecated
	public static StorageEnumParams direct(int depthLimit,
			boolean prefixOnly,
			boolean leafOnly,
			boolean withData,
			boolean withDeleted) {
		// In this overload prefixOnly comes before leafOnly, the reverse of the deprecated
		// sequential form; prefixOnly is then dropped and only leafOnly is forwarded.
		return direct(depthLimit, leafOnly, withData, withDeleted);
	}

	public static StorageEnumParams direct(boolean leafOnly,
	                                       boolean withData,
	                                       boolean withDeleted) {
		// Null prefix, depthLimit -1 and prefixOnly false.
		return direct(null, -1, leafOnly, false, withData, withDeleted);
	}

    @Deprecated
	public static StorageEnumParams direct(boolean leafOnly,
			boolean prefixOnly,
			boolean withData,
			boolean withDeleted) {
		// Forwards to the three-flag form; prefixOnly is not used.
		return direct(leafOnly, withData, withDeleted);
	}

	private native void randomInit(byte[] prefix,
	                               int limit,
	                               boolean leafOnly,
	                               boolean prefixOnly,
	                               boolean withData,
	                               boolean withDeleted);

	public static StorageEnumParams random(byte[] prefix,
	                                       int depthLimit,
	                                       boolean leafOnly,
	                                       boolean prefixOnly,
	                                       boolean withData,
	                                       boolean withDeleted) {
		// Constructs with Type.RANDOM, so the lock and load flags stay false, then passes
		// everything, including the prefix, to randomInit.
		StorageEnumParams param =
				new StorageEnumParams(Type.RANDOM,
						              depthLimit,
						              leafOnly,
						              prefixOnly,
						              withData,
						              withDeleted);
		param.randomInit(prefix, depthLimit, leafOnly, prefixOnly, withData, withDeleted);
		return param;
	}

    @Deprecated
	public static StorageEnumParams random(byte[] prefix,
			int depthLimit) {
		// Old defaults: leafOnly and prefixOnly false, withData and withDeleted true.
		return random(prefix, depthLimit, false, false, true, true);
	}

	public static StorageEnumParams random(byte[] prefix,
	                                       boolean leafOnly,
	                                       boolean prefixOnly,
	                                       boolean withData,
	                                       boolean withDeleted) {
		// depthLimit -1 when no depth is given.
		return random(prefix, -1, leafOnly, prefixOnly, withData, withDeleted);
	}

    @Deprecated
	public static StorageEnumParams random(byte[] prefix) {
		// Same old defaults, with depthLimit -1 as well.
		return random(prefix, false, false, true, true);
	}

	public static StorageEnumParams random(int depthLimit,
	                                       boolean leafOnly,
	                                       boolean withData,
	                                       boolean withDeleted) {
		// Null prefix forces prefixOnly to false.
		return random(null, depthLimit, leafOnly, false, withData, withDeleted);
	}

    @Deprecated
	public static StorageEnumParams random(int depthLimit) {
		// Null prefix, leafOnly false, withData and withDeleted true.
		return random(depthLimit, false, true, true);
	}

	public static StorageEnumParams random(boolean leafOnly,
	                                       boolean withData,
	                                       boolean withDeleted) {
		// Null prefix, depthLimit -1 and prefixOnly false.
		return random(null, -1, leafOnly, false, withData, withDeleted);
	}

    @Deprecated
	public static StorageEnumParams random() {
		// Every setting takes its default: null prefix, depthLimit -1, leafOnly and prefixOnly
		// false, withData and withDeleted true.
		return random(false, true, true);
	}

	/**
	 * The cache goes only to this native init; this class does not set the inherited cache field.
	 */
	private native void pageCacheInit(PageCache cache,
	                                  byte[] prefix,
	                                  int depthLimit,
	                                  boolean leafOnly,
	                                  boolean prefixOnly,
	                                  boolean withData,
	                                  boolean withDeleted);

	public static StorageEnumParams pageCache(PageCache cache,
	                                          byte[] prefix,
	                                          int depthLimit,
	                                          boolean leafOnly,
	                                          boolean prefixOnly,
	                                          boolean withData,
	                                          boolean withDeleted) {
		// Constructs with Type.PAGE_CACHE and then hands the cache, the prefix and the flags to
		// the native init.
		StorageEnumParams param =
				new StorageEnumParams(Type.PAGE_CACHE,
						              depthLimit,
						              leafOnly,
						              prefixOnly,
						              withData,
						              withDeleted);
		param.pageCacheInit(cache, prefix, depthLimit, leafOnly, prefixOnly, withData, withDeleted);
		return param;
	}

    @Deprecated
	public static StorageEnumParams pageCache(PageCache cache,
			byte[] prefix,
	        int depthLimit) {
		// Old defaults for the four flags.
		return pageCache(cache, prefix, depthLimit, false, false, true, true);
	}

	public static StorageEnumParams pageCache(PageCache cache,
			byte[] prefix,
			boolean leafOnly,
			boolean prefixOnly,
			boolean withData,
			boolean withDeleted) {
		// depthLimit -1 when no depth is given.
		return pageCache(cache, prefix, -1, leafOnly, prefixOnly, withData, withDeleted);
	}

    @Deprecated
	public static StorageEnumParams pageCache(PageCache cache,
			byte[] prefix) {
		// Old defaults with depthLimit -1.
		return pageCache(cache, prefix, false, false, true, true);
	}

	public static StorageEnumParams pageCache(PageCache cache,
	        int depthLimit,
			boolean leafOnly,
			boolean withData,
			boolean withDeleted) {
		// Null prefix forces prefixOnly to false.
		return pageCache(cache, null, depthLimit, leafOnly, false, withData, withDeleted);
	}

    @Deprecated
	public static StorageEnumParams pageCache(PageCache cache,
			int depthLimit) {
		// Null prefix, leafOnly false, withData and withDeleted true.
		return pageCache(cache, depthLimit, false, true, true);
	}

	public static StorageEnumParams pageCache(PageCache cache,
			boolean leafOnly,
			boolean withData,
			boolean withDeleted) {
		// Null prefix, depthLimit -1 and prefixOnly false.
		return pageCache(cache, null, -1, leafOnly, false, withData, withDeleted);
	}

    @Deprecated
	public static StorageEnumParams pageCache(PageCache cache) {
		// Only the cache is supplied; every other setting takes its default.
		return pageCache(cache, false, true, true);
	}

	/**
	 * Extends the parent hash with the five enumeration fields using the usual multiplier 31;
	 * booleans map to 1231 and 1237, the values Boolean.hashCode uses. Example: with parent hash h
	 * and depthLimit -1, the first step gives 31*h - 1.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + depthLimit;
		result = prime * result + (leafOnly ? 1231 : 1237);
		result = prime * result + (prefixOnly ? 1231 : 1237);
		result = prime * result + (withData ? 1231 : 1237);
		result = prime * result + (withDeleted ? 1231 : 1237);
		return result;
	}

	/**
	 * The parent handles the null and class checks and compares type, lock and load, so the cast
	 * below cannot fail. Then the five enumeration fields must match, so params that differ only
	 * in prefix or cache compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		StorageEnumParams other = (StorageEnumParams) obj;
		if (depthLimit != other.depthLimit)
			return false;
		if (leafOnly != other.leafOnly)
			return false;
		if (prefixOnly != other.prefixOnly)
			return false;
		if (withData != other.withData)
			return false;
		if (withDeleted != other.withDeleted)
			return false;
		return true;
	}

}
