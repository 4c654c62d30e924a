package com.dalvaza.gds;

import com.dalvaza.gni.GNINativeObject;

import exa.io2.fs.WormFSDEntry;

import java.io.IOException;

/**
 * Reader to a table, just a set of slot readers. You can create it with
 * {@link Table#open()}.
 * 
 * 
 */
public class TableReader extends GNINativeObject implements Dictionary<TableReaderTD> {
    
    /**
     * Bytes of direct buffer per pooled batch enumerator for threadData().
     */
    private static final int    DEFAULT_ENUM_BUF_CAPACITY = 8192;

	private Table               table;
	/**
	 * -1 until the constructor stores the requested range.
	 */
	private int                 fromGen = -1;
	private int                 toGen = -1;

	private native void init(Table table, int fromGeneration, int toGeneration, SlotReadParams rparams, boolean seq) throws IOException;

	TableReader(Table table, int fromGeneration, int toGeneration, SlotReadParams rparams, boolean seq) throws IOException {
		this.table = table;
		this.fromGen = fromGeneration;
		this.toGen = toGeneration;
		// The fields are set before native init runs.
		this.init(table, fromGeneration, toGeneration, rparams, seq);
	}

	/**
	 * Gets the generations for the slot containing the given generation
	 */
	public native Gens slotGen(int gen);

	/**
	 * Gets the generations for all table slots
	 */
	public native Gens[] slotGens();

	/**
	 * Returns a read view (see {@link DictionaryTD}) of this table<br>
	 */
	@Override
	public TableReaderTD threadData() {
		// Each call makes a new view with its own enumerator pool; close each view separately.
		return new TableReaderTD(this.table, this, DEFAULT_ENUM_BUF_CAPACITY);
	}
	
	/**
	 * Returns a read view (see {@link DictionaryTD}) of this table.<br>
	 * The enumerator buffer capacity is enumBufCapacity.
	 */
	public TableReaderTD threadData(final int enumBufCapacity) {
	    // The capacity must be greater than zero, or TableReaderTD throws
	    // IllegalArgumentException.
	    return new TableReaderTD(this.table, this, enumBufCapacity);
	}

	/**
	 * @deprecated Prefer {@link #openEnumerator(SlotEnumParams)} 
	 */
	@Deprecated
	public TableEnumerator enumerate(SlotEnumParams eparams) throws IOException {
		return new TableEnumerator(this.table, this, eparams);
	}
	
	/**
     * @deprecated Prefer {@link #openEnumerator()} 
     */
	@Deprecated
	public TableEnumerator enumerate() throws IOException {
		return this.enumerate(null);
	}
	
	/**
	 * Opens the evaluation of all slots from generation fromGen to generation toGen. All the lines of the reader will be enumerated 
	 */
	public TableEnumerator openEnumerator(SlotEnumParams eparams) throws IOException {
		// Covers this reader's generations, with no key prefix.
		return new TableEnumerator(this.table, this, eparams);
	}
	
	/**
     * Opens the evaluation of all slots from generation fromGen to generation toGen. All the lines of the reader will be enumerated 
     */
	public TableEnumerator openEnumerator() throws IOException {
	    // Goes through the deprecated enumerate(null), which gives the same result as
	    // openEnumerator(null).
	    return this.enumerate((SlotEnumParams)null);
	}
	

	/**
	 * Lists the table's files, including directories
	 */
	public native WormFSDEntry[] listFiles();


	/**
	 * Closes the evaluation. You must call it once you are done with the
	 * evaluation.
	 */
	public void close() {
		// Releases native resources; views and enumerators from this reader should be closed
		// first.
		this.nativeFinalize();
	}
}
