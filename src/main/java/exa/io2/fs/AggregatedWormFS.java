/*
 * Layers aggregate generations over a parent BaseWormFS, with most operations done in native code
 * initialised from the parent and a FileRAM type. It reuses the parent's URI and read-only flag.
 * Committing works in two phases. preSyncAggregates writes each aggregate's atoms into its named
 * generation and returns the names. commitAggregates then writes those not yet synced, delegates
 * aggregates from dependant filesystems, and commits all generation names together. Closing closes
 * the parent too, but only when the object was built with detachParent set.
 */
package exa.io2.fs;

import exa.io2.FileRAM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AggregatedWormFS extends BaseWormFS {

	private final BaseWormFS parent;
	/**
	 * When true, close() also closes the parent.
	 */
	private final boolean parentOwner;
	/**
	 * The constants are matched by getOrigin to the native codes 0 to 3 in this declared order.
	 */
	public static enum Origin { NONE, PARENT, AGGREGATE, MEMORY }

	/**
	 * The aggregate type is passed by ordinal, so reordering FileRAM.Types changes the value
	 * native init receives.
	 */
	AggregatedWormFS(BaseWormFS parent, FileRAM.Types aggregateType, boolean detachParent) {
		super(parent.uri, parent.isReadOnly());
		this.parent = parent;
		this.parentOwner = detachParent;
		init(parent, aggregateType.ordinal());
	}
	/**
	 * The shorter constructors default detachParent to false and the type to PRead.
	 */
	AggregatedWormFS(BaseWormFS parent, FileRAM.Types aggregateType) {
		this(parent, aggregateType, false);
	}
	AggregatedWormFS(BaseWormFS parent, boolean detachParent) {
		this(parent, FileRAM.Types.PRead, detachParent);
	}
	AggregatedWormFS(BaseWormFS parent) {
		this(parent, FileRAM.Types.PRead);
	}

	@Override
	public boolean isBackedByDFS() {
		return parent.isBackedByDFS();
	}

	@Override
	public void close() {
		super.close();
		// The parent is closed only after this filesystem's own state.
		if(parentOwner) parent.close();
	}

	// Configuration of the aggregate filesystem
	public native void setMaxMemoryFileSize(long maxSize);
	public native long getMaxMemoryFileSize();
	public native void setNoDeletes(boolean noDeletes);
	public native boolean getNoDeletes();
	public native void setHiddenGeneration(boolean hiddenGeneration);
	public native boolean getHiddenGeneration();
	public native void setNoDefaultGeneration(boolean noDefaultGeneration);
	public native boolean getNoDefaultGeneration();
	public native void setUseContentChecksum(boolean useContentChecksum);
	public native boolean getUseContentChecksum();

	public synchronized native void reloadGenerations() throws IOException;
	
	/**
	 * Passes a null generation to the native commit.
	 */
	public void commitGeneration() throws IOException { commitGeneration(null); }

	@Override
	public String[] preSyncAggregates(Collection<Aggregate> aggregates) throws IOException {

		// One slot per aggregate, filled in iteration order.
		String[] generations = new String[aggregates.size()];

		int i = 0;
		for (Aggregate aggregate: aggregates) {
			int size = aggregate.atoms.size();
			// Aggregates from a dependant filesystem are only presynced; all others are fully
			// committed into their generation here.
			if (aggregate.isFromDependantWormFS()) {
				preSyncAtomsTo(aggregate.name, aggregate.atoms.toArray(new WormFSAtom[size]));
			} else {
				commitAtomsTo(aggregate.name, aggregate.atoms.toArray(new WormFSAtom[size]));
			}
			generations[i] = aggregate.name;
			i++;
		}

		return generations;
	}

	@Override
	public int commitAggregates(Collection<Aggregate> aggregates, String[] preSyncedAggregate) throws IOException {

		int totalAtoms = 0;
		Collection<String> generations = new ArrayList<String>();
		Set<String> syncedAggregates = new HashSet<String>();
		// A null array means nothing was presynced, so every non-dependant aggregate is committed
		// below.
		if (preSyncedAggregate != null) syncedAggregates.addAll(Arrays.asList(preSyncedAggregate));

		for (Aggregate aggregate: aggregates) {
			int size = aggregate.atoms.size();
			// Atoms of dependant aggregates count too. For example, A with 3 atoms (presynced)
			// plus dependant B with 2 returns 5 and commits only generation A.
			totalAtoms += size;
			// Each dependant aggregate is committed alone by its own filesystem and is left out of
			// this generation list.
			if (aggregate.isFromDependantWormFS()) {
				Collection<Aggregate> fromDependantWormFSAggregates = new ArrayList<Aggregate>();
				fromDependantWormFSAggregates.add(aggregate);
				aggregate.getDependantWormFS().commitAggregates(fromDependantWormFSAggregates, null);
				continue;
			}
			if (!syncedAggregates.contains(aggregate.name)) {
				commitAtomsTo(aggregate.name, aggregate.atoms.toArray(new WormFSAtom[size]));
			}
			generations.add(aggregate.name);
		}
		// All generation names are committed in one native call, even when the list is empty.
		commitGenerations(generations.toArray(new String[0]));

		return totalAtoms;
	}

	public native void preSyncAtomsTo(String name, WormFSAtom[] atoms) throws IOException;
	public native void commitAtomsTo(String name, WormFSAtom[] atoms) throws IOException;
	public native void commitFilesTo(String name, WormFSWriter[] files) throws IOException;
	public native void commitGeneration(String generation) throws IOException;
	public native void commitGenerations(String[] generations) throws IOException;
	@Deprecated public void commitGenerations() throws IOException { commitGenerations(null); }
	public synchronized native void deleteGeneration(String generation) throws IOException;
	public synchronized native void deleteGenerations(String[] generations) throws IOException;
	public synchronized native void cleanPreviousGenerations(String generation, int count) throws IOException;
	public void cleanPreviousGenerations(String generation) throws IOException { cleanPreviousGenerations(generation, 0); }
	/**
	 * The native state is closed before the storage is removed through the parent; the final
	 * close() then closes the parent as well if this object owns it.
	 */
	public synchronized void removeAll() throws IOException {
		super.close();
		removeAll(parent);
		close();
	}

	public Origin getOrigin(String path) {
		// Any native code outside 0 to 3 raises RuntimeException.
		switch (getOriginInternal(path)) {
			case 0: return Origin.NONE;
			case 1: return Origin.PARENT;
			case 2: return Origin.AGGREGATE;
			case 3: return Origin.MEMORY;
			default: throw new RuntimeException("Internal error");
		}
	}
	private native int getOriginInternal(String path);
	public native boolean isAlienFile(String path) throws IOException;

	public native long getSerial(String generation) throws IOException;
	public native long[] getSerials();
	public synchronized String[] getGenerations() throws IOException {
		// A null or empty serial list gives an empty array; otherwise each serial is resolved to
		// its name, keeping the native order.
		long[] serials = getSerials();
		if (serials == null || serials.length == 0) return new String[0];
		String[] generations = new String[serials.length];			
		for (int i = 0; i < serials.length; i++) {
			generations[i] = getGeneration(serials[i]);
		}
		return generations;
	}
	public native String getGeneration(long serial) throws IOException;
	public WormFSDEntry getGenerationInfo(long serial) throws IOException {
		// Stats the generation's file in the parent filesystem.
		return parent.stat(getGenerationFilename(serial));
	}
	
	public native long getGenerationCount(long serial) throws IOException;
	public native long getGenerationSize(long serial) throws IOException;
	public native long getGenerationSerial(String generation) throws IOException;

	public static native void removeAll(BaseWormFS wormFs) throws IOException;

	public WormFS getParent() { return parent; }

	public native WormFSWriter newAlienFile(String path);

	/**
	 * One writer per path, in the same order.
	 */
	public WormFSWriter[] newAlienFiles(String[] pathes) {
		WormFSWriter[] aliens = new WormFSWriter[pathes.length];
		for (int i = 0; i < pathes.length; i++) {
			aliens[i] = newAlienFile(pathes[i]);
		}
		return aliens;
	}

	private native void init(BaseWormFS parent, int aggregateType);
	private native String getGenerationFilename(long serial) throws IOException;

}
