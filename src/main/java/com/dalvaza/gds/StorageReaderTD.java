/*
 * Per-thread view: super stores the parent reader, then native init binds to it.
 */
package com.dalvaza.gds;

public class StorageReaderTD extends DictionaryTD implements DictionaryThreadData {
	private native void init(StorageReader mom);
	protected StorageReaderTD(StorageReader mom) {
		super(mom);
		this.init(mom);
	}
}
