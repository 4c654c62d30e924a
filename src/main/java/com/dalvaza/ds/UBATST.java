package com.dalvaza.ds;

/**
 * The UBA TST class
 */

public class UBATST extends UBADictionary {

	public UBATST() {
		this.init();
	}

	public UBAMatch[] getEntryApprox(String str, int nbEntries) {
		// Every weight defaults to 1.
		return this.getEntryApprox(str, nbEntries, 1, 1, 1, 1, 1);
	}

	public UBAMatch[] getEntryApprox(String str, int nbEntries, float alpha) {
		// Overrides alpha only; the penalties stay at 1.
		return this.getEntryApprox(str, nbEntries, alpha, 1, 1, 1, 1);
	}

	/**
	 * Gets the i first elements whose key is an approximation of the requested
	 * key alpha is the threshold distance : the distance between 2 returned
	 * keys and the query are always smaller than smallestDist * alpha, where
	 * smallestDist is the smallest distance between the query and any turned
	 * element beta is a penalty put on missing letters gamma is a penalty put
	 * on accentuated letters delta is a penalty put on substituted letters
	 * (normal operations) epsilon is a penalty put on exchanged letters (i.e :
	 * plan -> plna)
	 */
	public native UBAMatch[] getEntryApprox(String str, int nbEntries, float alpha, float beta, float gamma, float delta, float epsilon);

	/**
	 * Writes the compiled form to the given path.
	 */
	public native void compile(String pathCompiledTST);

	private native void init();
}
