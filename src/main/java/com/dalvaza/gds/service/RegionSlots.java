/*
 * Holds a bucket count and a mutable linked list of RegionSlot entries.
 */
package com.dalvaza.gds.service;

import java.util.LinkedList;

public class RegionSlots {
    public int nbBuckets;
    public RegionSlots(int nbBuckets) {
        this.nbBuckets = nbBuckets;
    }
    public LinkedList<RegionSlot> slots = new LinkedList<>();
}
