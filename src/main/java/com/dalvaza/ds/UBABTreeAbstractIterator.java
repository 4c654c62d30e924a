/*
 * Cursor contract over B-tree entries: check end, read key or value, advance with next.
 */
package com.dalvaza.ds;

public interface UBABTreeAbstractIterator {

	public abstract void next();

	public abstract byte[] getKey();

	public abstract byte[] getValue();

	public abstract String getKeyString();

	public abstract boolean end();
}
