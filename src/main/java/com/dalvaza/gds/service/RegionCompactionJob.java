/*
 * Describes one compaction: the bucket, the generation range from and to, the depth, the major
 * flag taken from force, and the size in bytes before compaction.
 */
package com.dalvaza.gds.service;

public class RegionCompactionJob {

    public RegionCompactionJob(final int bucket, final int from, final int to, final int depth,
            final boolean force, final long size) {
        this.bucket = bucket;
        this.from = from;
        this.to = to;
        this.depth = depth;
        this.major = force;
        this.sizeInB = size;
    }

    /**
     * Depth -1 marks a job with no depth, the form the major policy builds.
     */
    public RegionCompactionJob(final int bucket, final int from, final int to, final boolean force, final long size) {
        this.bucket = bucket;
        this.from = from;
        this.to = to;
        this.depth = -1;
        this.major = force;
        this.sizeInB = size;
    }

    public final int bucket;
    public final int from;
    public final int to;
    public final int depth;
    public final boolean major;
    public final long sizeInB;

}
