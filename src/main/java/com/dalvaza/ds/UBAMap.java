package com.dalvaza.ds;

/** The UBA Map class
 */

public class UBAMap extends UBADictionary {

	public UBAMap() {
		// Creates the native map.
		this.init();
	}

	private native void init();
}
