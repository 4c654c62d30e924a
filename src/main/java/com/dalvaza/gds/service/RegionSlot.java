/*
 * Pairs a bucket number with a Gens generation set and a size.
 */
package com.dalvaza.gds.service;

import com.dalvaza.gds.Gens;

public class RegionSlot {
    public int bucket;
    public Gens gens;
    public long size;
    public RegionSlot(int bucket, Gens gens, long size) {
        this.bucket = bucket;
        this.gens = gens;
        this.size = size;
    }
}
