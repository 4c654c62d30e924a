/*
 * Writer that builds a slot of a table for a range of generations. It is set up natively from the
 * table, start and end generations and slot parameters. The package constructor throws
 * NullPointerException when no native object results.
 */
package com.dalvaza.gds;

import exa.io2.fs.WormFSAtom;

/**
 * This class is responsible of building a slot.
 */
public class SlotBuilder extends Writer implements WormFSAtom
{
	private Table table;
	private SlotEnumParams params;
	private SlotParams sparams;
	
	protected SlotBuilder(Table table, SlotEnumParams params, SlotParams sparams)
	{
		this.table = table;
		this.params = params;
		this.sparams = sparams;
	}

	SlotBuilder(Table table, int startGen, int endGen, SlotParams sparams)
	{
		this(table, null, sparams);
		init(table, startGen, endGen, sparams); 
		if (isNativeNull()) throw new NullPointerException("Oops, null native object!");
	}
	private native void init(Table table, int startGen, int endGen, SlotParams sparams);
}
