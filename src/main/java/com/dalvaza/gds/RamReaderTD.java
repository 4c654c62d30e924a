/*
 * Per-thread dictionary handle over a RamReader, bound natively at construction.
 */
package com.dalvaza.gds;

class RamReaderTD extends DictionaryTD
{
	RamReaderTD(RamReader reader)
	{
		super(reader);
		init(reader);
	}
	
	private native void init(RamReader reader);
}
