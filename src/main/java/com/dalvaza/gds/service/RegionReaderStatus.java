/*
 * Read counters and error ratios for a region reader, with one RegionReaderSlotStatus per slot in
 * slots.
 */
package com.dalvaza.gds.service;

import java.util.ArrayList;
import java.util.List;

public class RegionReaderStatus {
    public int nbGet = 0;
    public int nbGetInSlots = 0;
    public int nbGetWithValue = 0;
    public int nbEnum = 0;
    public int diskReads = 0;
    public int bloomFilterErrors = 0;
    public double bloomFilterErrorRatio = 0.;
    public double diskReadErrorRatio = 0.;
    public int nbSlots = 0;
    public List<RegionReaderSlotStatus> slots = new ArrayList<>();
}
