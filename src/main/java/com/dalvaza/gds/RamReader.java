/*
 * Dictionary view of a Ram that creates a new RamReaderTD for each threadData call. Its finalize
 * and close are empty overrides.
 */
package com.dalvaza.gds;

import com.dalvaza.gni.GNINativeObject;

/**
 * Read access to a given Ram.
 */
class RamReader extends GNINativeObject implements Dictionary<RamReaderTD>
{
	private Ram ram;
	RamReader(Ram ram)
	{
		this.ram = ram;
		init(ram);
	}

    private native void init(Ram r);
    
	@Override
	public RamReaderTD threadData()
	{
		return new RamReaderTD(this);
	}
	
	@Override
    protected void finalize()
	{
	}
	
	@Override
	public void close()
	{
	}
}
