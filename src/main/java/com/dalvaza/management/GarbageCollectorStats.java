/*
 * A mutable holder of garbage-collection figures: file counts and byte totals for total, used and
 * removed data, plus a latency in milliseconds.
 */
package com.dalvaza.management;

public class GarbageCollectorStats {
    public GarbageCollectorStats() {}
    /**
     * Every field is a primitive long, so the copy is a snapshot that later changes to the source
     * do not affect.
     */
    public GarbageCollectorStats(GarbageCollectorStats that) {
        this.totalNbFiles = that.totalNbFiles;
        this.totalBytes = that.totalBytes;
        this.usedNbFiles = that.usedNbFiles;
        this.usedBytes = that.usedBytes;
        this.removedNbFiles = that.removedNbFiles;
        this.removedBytes = that.removedBytes;
        this.latencyMs = that.latencyMs;
    }
    public long totalNbFiles, totalBytes;
    public long usedNbFiles, usedBytes;
    public long removedNbFiles, removedBytes;
    public long latencyMs;
}
