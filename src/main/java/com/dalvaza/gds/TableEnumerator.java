package com.dalvaza.gds;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * GDS Enumerator. It can have two modes:<br>
 * <li>Multi gens enumeration: used when your enumerator spans multiple gens</li>
 * <li>Mono gen enumeration: same as multi gens but with fromGen=gen=toGen</li>
 * 
 *
 */
public class TableEnumerator extends Enumerator {
    
    @Nonnull
    protected final Table       table;
    
    @Nullable
    protected TableReader       reader;

	TableEnumerator(
	    @Nonnull   final Table       table, 
		           final int         fromGeneration, 
		           final int         toGeneration, 
		@Nullable  final SlotEnumParams eparams
	) throws IOException {
		// A range-based enumerator has no reader.
		this(table, fromGeneration, toGeneration, eparams, null);
	}
	
	TableEnumerator(
	    @Nonnull   final Table       table, 
		           final int         fromGeneration, 
		           final int         toGeneration, 
		@Nullable  final SlotEnumParams eparams,
		@Nullable  final byte[]    keyPrefix
	) throws IOException {
	    this.table = table;
	    this.reader = null;
		// With no reader, the generation range given here is what gets enumerated.
		this.init(this.table, this.reader, fromGeneration, toGeneration, eparams, keyPrefix);
	}

	TableEnumerator(
	    @Nonnull   final Table       table,
		@Nullable  final TableReader reader,
		@Nullable  final SlotEnumParams eparams
	) throws IOException {
		this(table, reader, eparams, null);
	}

	TableEnumerator(
	    @Nonnull   final Table       table,
		@Nullable  final TableReader reader,
		@Nullable  final SlotEnumParams eparams,
		@Nullable  final byte[]    keyPrefix
	) throws IOException {
	    this.table = table;
	    this.reader = reader;
	    // Generations are passed as -1, -1; with a reader, the enumeration covers that reader's
	    // generations.
	    this.init(this.table, this.reader, -1, -1, eparams, keyPrefix);
	}
	
    private native void init(
        @Nonnull   final Table table, 
        @Nullable  final TableReader reader, 
                   final int fromGeneration, 
                   final int toGeneration, 
        @Nullable  final SlotEnumParams eparams,
        @Nullable  final byte[] key
    ) throws IOException;
    
	/**
	 * Restarts the enumeration without a key prefix.
	 */
	@Override
	public void reset() {
	    // A null prefix restarts over all keys. TableReaderTD relies on reset(prefix) to reuse
	    // pooled enumerators with a new prefix.
	    this.reset(null);
	}
	
	/**
	 * Restarts the enumeration with the given key prefix.
	 */
	public native void reset(byte[] prefix);
}
