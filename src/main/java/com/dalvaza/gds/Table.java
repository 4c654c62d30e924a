package com.dalvaza.gds;

import com.dalvaza.gni.GNINativeObject;

import exa.io2.fs.WormFSAtom;
import exa.io2.fs.WormFSDEntry;

import java.io.IOException;

/**
 * Table representation.
 * 
 */
public class Table extends GNINativeObject {
	/**
	 * Binds this object to its native table; the GDS is stored first.
	 */
	private native void init(GDS gds, String path);

	Table(GDS gds, String path) {
		this.gds = gds;
		this.init(gds, path);
	}

	// We keep a ref in every object to the parent, so the parent will
	// live as long as there is one object using it
	private GDS gds;

	// Overridden to skip native finalization
	@Override
	protected void finalize() throws Throwable {
	}

	/**
	 * Sets the default slot parameters of this table, used as default by
	 * {@link SlotBuilder}, {@link CompactedSlotBuilder}
	 */
	public native void setDefaultSlotParams(SlotParams sparams);

	/**
	 * Sets the default slot reading parameters of this table, used as default by
	 * {@link TableReader}, {@link #openSeq(int, int, SlotReadParams)}
	 */
	public native void setDefaultReadParams(SlotReadParams rparams);

	/**
	 * Sets the default enumeration parameters of this table
	 */
	public native void setDefaultEnumParams(SlotEnumParams eparams);

	/**
	 * New slot builder, this builder is independent from the table (it is not a
	 * {@link Writer}) and the generations are used for the builder
	 * @return the builder
	 */
	public SlotBuilder newSlot(int oldestGeneration, int newestGeneration, SlotParams params) {
		// All newSlot overloads end here; a null params value selects the table defaults set by
		// setDefaultSlotParams.
		return new SlotBuilder(this, oldestGeneration, newestGeneration, params);
	}

	/**
	 * Creates a slot builder using the default slot params
	 */
	public SlotBuilder newSlot(int oldestGeneration, int newestGeneration) {
		return this.newSlot(oldestGeneration, newestGeneration, (SlotParams)null);
	}

	/**
	 * Creates a slot builder using the given slot params
	 */
	public SlotBuilder newSlot(int gen, SlotParams params) {
		// A single-generation slot passes gen as both oldest and newest.
		return this.newSlot(gen, gen, params);
	}

	/**
	 * Creates a slot builder using the default slot params
	 */
	public SlotBuilder newSlot(int gen) {
		return this.newSlot(gen, gen, (SlotParams)null);
	}

	/**
	 * Creates a slot builder using the given slot params
	 */
	public SlotBuilder newSlot(SlotParams params) {
		// -1, -1 is passed as the generation range when none is given.
		return this.newSlot(-1, -1, params);
	}

	
	/**
	 * Creates a slot builder using the default slot params
	 */
	public SlotBuilder newSlot() {
		return this.newSlot(-1, -1, (SlotParams)null);
	}


	/**
	 * Returns true if the slot spanning generations "from" to "to" exists
	 * @return true if the slot exists
	 */
	public native boolean slotExists(int from, int to);

	/**
	 * Opens a reader to the table
	 */
	public TableReader open(int fromGeneration, int toGeneration, SlotReadParams rparams) throws IOException {
		// All open overloads end here with seq false; openSeq uses the same path with seq true. A
		// null rparams selects the defaults set by setDefaultReadParams.
		return new TableReader(this, fromGeneration, toGeneration, rparams, false);
	}
	
	public TableReader open(int fromGeneration, int toGeneration) throws IOException {
		return this.open(fromGeneration, toGeneration, (SlotReadParams)null);
	}
	
	public TableReader openSeq(int fromGeneration, int toGeneration, SlotReadParams rparams) throws IOException {
		return new TableReader(this, fromGeneration, toGeneration, rparams, true);
	}
	
	public TableReader openSeq(int fromGeneration, int toGeneration) throws IOException {
		return this.openSeq(fromGeneration, toGeneration, (SlotReadParams)null);
	}

	/**
	 * Opens a reader with all slots from generation 0 to gen.
	 */
	public TableReader open(int gen, SlotReadParams rparams) throws IOException {
		// The one-generation form reads from generation 0 up to gen, so open(5) covers generations
		// 0 to 5.
		return this.open(0, gen, rparams);
	}
	
	public TableReader open(int gen) throws IOException {
		return this.open(0, gen, (SlotReadParams)null);
	}

	public TableReader openSeq(int gen, SlotReadParams rparams) throws IOException {
		return this.openSeq(0, gen, rparams);
	}
	
	public TableReader openSeq(int gen) throws IOException {
		return this.openSeq(0, gen, (SlotReadParams)null);
	}

	/**
	 * Opens a reader on all slots (equivalent to open(-1, -1))
	 */
	public TableReader open(SlotReadParams rparams) throws IOException {
		// -1, -1 opens every slot, as the javadoc above states.
		return this.open(-1, -1, rparams);
	}
	
	public TableReader open() throws IOException {
		return this.open(-1, -1, (SlotReadParams)null);
	}

	public TableReader openSeq(SlotReadParams rparams) throws IOException {
		return this.openSeq(-1, -1, rparams);
	}

	public TableReader openSeq() throws IOException {
		return this.openSeq(-1, -1, (SlotReadParams)null);
	}

	/**
	 * Multi slots enumeration. See {@link Enumerator}.<br>
	 * Directly create a single-use reader, it is not mapped to a TableReader instance. 
	 */
	public TableEnumerator enumerate(int from, int to, SlotEnumParams eparams) throws IOException {
		// A new native enumerator is made on each call, with no TableReader behind it.
		return new TableEnumerator(this, from, to, eparams);
	}
	
	public TableEnumerator enumerate(int from, int to) throws IOException {
		return this.enumerate(from, to, (SlotEnumParams)null);
	}
	
	/**
	 * As with open(gen), the range starts at generation 0.
	 */
	public TableEnumerator enumerate(int to, SlotEnumParams eparams) throws IOException {
		return this.enumerate(0, to, eparams);
	}
	

	public TableEnumerator enumerate(int to) throws IOException {
		return this.enumerate(0, to, (SlotEnumParams)null);
	}
	
	public TableEnumerator enumerate(SlotEnumParams eparams) throws IOException {
		return this.enumerate(-1, -1, eparams);
	}


	public TableEnumerator enumerate() throws IOException {
		return this.enumerate(-1, -1, (SlotEnumParams)null);
	}


	/**
	 * Compacts the given generations into one new slot, see {@link CompactedSlotBuilder}.<br>
	 * Warning: deletions are not allowed while the compaction is done, use with extreme caution.<br>
	 * See the slot filters (slotFilterMode, slotFilterGenStart, slotFilterGenEnd) to compact
	 * incomplete ranges of slots 
	 * 
	 */
	public WormFSAtom compact(int fromGeneration, int toGeneration, SlotEnumParams eparams, SlotParams sparams) throws IOException {
		// All compact overloads end here. The returned atom is the CompactedSlotBuilder itself,
		// built from the table's slots between the two generations.
		return new CompactedSlotBuilder(this, fromGeneration, toGeneration, eparams, sparams);
	}
	
	public WormFSAtom compact(int fromGeneration, int toGeneration, SlotEnumParams eparams) throws IOException {
		// Null slot params select the table's default slot params.
		return this.compact(fromGeneration, toGeneration, eparams, (SlotParams)null);
	}

	public WormFSAtom compact(int fromGeneration, int toGeneration, SlotParams sparams) throws IOException {
		// The cast is needed: with a bare null, this call would match both the SlotEnumParams and
		// the SlotParams overloads.
		return this.compact(fromGeneration, toGeneration, (SlotEnumParams)null, sparams);
	}

	public WormFSAtom compact(int fromGeneration, int toGeneration) throws IOException {
		return this.compact(fromGeneration, toGeneration, (SlotEnumParams)null, (SlotParams)null);
	}

	/**
	 * Removes the list of slots from the table. Slots are removed virtually, they will be cleaned when
	 * the table is opened with deleteUnlinkedFiles=true (see GDS.Builder)
	 */
	public final native void removeSlots(Gens[] slots);

	/**
	 * Removes all slots starting from the given generation (-1 = all slots)
	 */
	public final native void removeSlotsFrom(int genStart);
	
	/**
	 * Removes all slots that have not line marked as valid 
	 * @param copyValidLines
	 */
	public final native void removeUselessSlots(boolean copyValidLines);

	/**
	 * Removes all slots that have not line marked as valid 
	 * @param copyValidLines
	 */
	public final native void removeUselessSlotsForGens(int fromGen, int toGen, boolean copyValidLines);

	/**
	 * Gets the last generation slot (-1 if no slots)
	 */
	public native int lastGeneration();

	/**
	 * Lists all files of the table, including directories
	 * @param fromGeneration
	 * @param toGeneration
	 * @return the files
	 */
	public final native WormFSDEntry[] listFiles(int fromGeneration, int toGeneration) throws IOException ;

	/**
	 * Lists all files of the table, including directories
	 * @param toGeneration
	 * @return the files
	 */
	public final WormFSDEntry[] listFiles(int toGeneration) throws IOException {
		// The lower bound is always generation 0.
		return this.listFiles(0, toGeneration);
	}

	/**
	 * Lists all files of the table, including directories
	 * @return the files
	 */
	public final WormFSDEntry[] listFiles() throws IOException {
		// Same (0, -1) range as diskSpace().
		return this.listFiles(0, -1);
	}

	/**
	 * Lists all slots of the table
	 * @param includeAux should I include the auxiliary slots ? a compacted slot has auxiliary slots as its parents
	 * @return the list of all found slots
	 */
	public final native Gens[] listSlots(boolean includeAux) throws IOException;
	
	/**
	 * Lists all slots within a given generation in the table
	 * @param fromGeneration the start generation
	 * @param toGeneration the end generation
	 * @param includeAux should I include the auxiliary slots ? a compacted slot has auxiliary slots as its parents
	 * @return the list of all found slots
	 */
	public final native Gens[] listSlotsForGens(int fromGeneration, int toGeneration, boolean includeAux) throws IOException;

	/**
	 * Returns the disk space used by the table
	 */
	public final native long diskSpace(int fromGeneration, int toGeneration) throws IOException;
	
	/**
	 * Returns the disk space used by the table
	 */
	public final long diskSpace(int toGeneration) throws IOException {
		// The lower bound is always generation 0, as for listFiles.
		return this.diskSpace(0, toGeneration);
	}
	
	/**
	 * Returns the disk space used by the table
	 */
	public final long diskSpace() throws IOException {
		return this.diskSpace(0, -1);
	}
	
	/**
	 * @param fromGeneration the start generation
	 * @param toGeneration the end generation
	 * @return number of inserted lines on these generations
	 */
	public native long addedCount(int fromGeneration, int toGeneration);

	/**
	 * 
	 * @param fromGeneration the start generation
	 * @param toGeneration the end generation
	 * @return number of deleted lines on these generations
	 */
	public native long deletedCount(int fromGeneration, int toGeneration);
}
