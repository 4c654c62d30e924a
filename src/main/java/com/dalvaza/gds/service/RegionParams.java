package com.dalvaza.gds.service;

import com.dalvaza.gds.StorageReadParams;

/**
 * Plain mutable settings holder; nothing here checks the values.
 */
public class RegionParams {
    public String url;
    public String tableName;
    public int nbBuckets;
    /** maximum RAM to use for LeafMap */
    public long maxRamSizeInB;
    
    public String compressionMethod1 = null;
    public String compressionMethod2 = null;

    public RegionStorageType storageTypeAdd;
    public RegionStorageType storageTypeDel;

    /** minimum leaves size to be minor compacted */
    public long minMinorCompactionSizeInB;
    /** minimum number of leaves to start minor compaction */
    public int minMinorCompactionThreshold;
    /** maximum number of leaves to do minor compaction at a time*/
    public int maxMinorCompactionThreshold;
    /**
     * Integer.MAX_VALUE by default, so there is no depth limit unless one is set.
     */
    public int maxMinorCompactionDepth = Integer.MAX_VALUE;
    /** maximum number of minor compaction at a time*/
    public int maxMinorCompactionThread;

    /** minimum leaves size to be major compacted */
    public long minMajorCompactionSizeInB;
    /** minimum number of leaves to start major compaction on lower gens */
    public int minMajorCompactionThreshold;
    /** maximum number of leaf to do major compaction at a time*/
    public int maxMajorCompactionThreshold;
    /** maximum number of major compaction at a time*/
    public int maxMajorCompactionThread;

    /** number of threads used for minor compaction, compression excepted */
    public int nbMinorCompressionThread;
    /** number of threads used for major compaction, compression excepted */
    public int nbMajorCompressionThread;

    public int minMajorCompactionPercentage;
    
    public int optionalJournalSyncInterval = 0; // sync every interval added element

    public StorageReadParams readParams;
    /**
     * Static, so one dispatcher class name is shared by every RegionParams in the JVM; changing it
     * affects all regions.
     */
    public static String bucketDispatcherClass = "com.dalvaza.gds.service.RandomRegionBucketDispatcher";
}
