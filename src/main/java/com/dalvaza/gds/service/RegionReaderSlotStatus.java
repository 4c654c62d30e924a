/*
 * Read counters for one slot, identified by bucket and generation range.
 */
package com.dalvaza.gds.service;

public class RegionReaderSlotStatus implements Comparable<RegionReaderSlotStatus> {
    public int bucket = -1;
    public int from;
    public int to;
    public int nbGet = 0;
    public int nbGetWithValue = 0;
    public int diskReads = 0;
    public int bloomFilterErrors = 0;
    public double bloomFilterErrorRatio = 0.;
    @Override
    public int compareTo(RegionReaderSlotStatus o) {
        if(this.bucket < o.bucket) { return -1;}
        else if(this.bucket > o.bucket) { return +1; }

        if(this.from < o.from) { return -1;}
        else if(this.from > o.from) { return +1; }

        if(this.to < o.to) { return -1;}
        else if(this.to > o.to) { return +1; }

        return 0;
    }
}
