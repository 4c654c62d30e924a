/*
 * Value key pairing a bucket number with a Gens range; equals and hashCode compare only bucket,
 * gens.from and gens.to.
 */
package com.dalvaza.gds.service;

import com.dalvaza.gds.Gens;

class BucketGens {
	int bucket;
	Gens gens;

	BucketGens(int bucket, Gens gens) {
		this.bucket = bucket;
		this.gens = gens;
	}

	public int hashCode() {
		return(bucket+" "+gens.from+" "+gens.to).hashCode();
	}

	public boolean equals(Object other) {
		if(!(other instanceof BucketGens)) return false;
		final BucketGens o = (BucketGens)other;
		return o.bucket == bucket && o.gens.from == gens.from && o.gens.to == gens.to;
	}
}
