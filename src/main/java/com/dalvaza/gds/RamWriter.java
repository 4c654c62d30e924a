package com.dalvaza.gds;

/**
 * Allows new insertion in the Ram without flushing.
 */
class RamWriter extends Writer
{
    private Ram ram;
	RamWriter(Ram ram)
	{
		// Holding the Ram keeps it reachable while this writer exists.
		this.ram = ram;
		init(ram);
	}

    private native void init(Ram r);

    @Override
    protected void finalize()
    {
    }

	@Override
	public void close() {}
}
