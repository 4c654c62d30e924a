/*
 * Identifies a slot by two generation numbers, ordered by gen0 and then by gen1, and printed as
 * gen0-gen1. Equality compares both fields, and the hash comes from that same printed form, so
 * equal ids hash alike.
 */
package com.dalvaza.gds;

public class SlotId implements Comparable<SlotId>
{
	public long gen0;
	public long gen1;
	
	public SlotId()
	{
	}
	
	public SlotId(long gen0, long gen1)
	{
		this.gen0 = gen0;
		this.gen1 = gen1;
	}
	
	@Override
    public String toString()
	{
		return "" + gen0 + "-" + gen1;
	}

	@Override
    public int compareTo(SlotId o)
    {
		if (gen0 == o.gen0) 
			return (gen1 < o.gen1 ? -1 : (gen1 > o.gen1 ? 1 : 0));
		else
			return (gen0 < o.gen0 ? -1 : 1);
    }
	
	@Override
	public boolean equals(Object obj)
	{
		if ( obj instanceof SlotId )
		{
			SlotId other = (SlotId) obj;
			return ( gen0 == other.gen0 ) && ( gen1 == other.gen1 );
		}
		else
			return super.equals(obj); 
	}
	@Override
	public int hashCode()
	{
		return (""+gen0+"-"+gen1).hashCode();
	}
}
