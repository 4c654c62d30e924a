/*
 * Mutable pair of generation bounds, reusable through init, which returns the same object.
 */
package com.dalvaza.gds;

public class Gens
{
	public int from;
	public int to;
	
	public Gens()
	{
	}
	
	public Gens(int from, int to)
	{
		this.from = from;
		this.to = to;
	}
	
	public Gens init(int from, int to)
	{
		this.from = from;
		this.to = to;
		return this;
	}

	/**
	 * Both ends count, so from 3 to 5 gives 3.
	 */
	public int spanSize() {
		return to-from+1;
	}

    @Override
    public String toString() {
        return "Gens [from=" + from + ", to=" + to + "]";
    }
}
