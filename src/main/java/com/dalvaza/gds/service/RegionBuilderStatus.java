/*
 * Mutable counts of added, deleted and get operations, with the compaction jobs in progress.
 */
package com.dalvaza.gds.service;

public class RegionBuilderStatus {
    public long nbAdded = 0;
    public long nbDeleted = 0;
    public int nbGet = 0;
    public Iterable<RegionCompactionJob> currentJobs;
}
