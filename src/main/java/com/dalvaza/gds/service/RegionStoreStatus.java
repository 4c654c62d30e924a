/*
 * Bundles reader and builder status with the table name and bucket count.
 */
package com.dalvaza.gds.service;

public class RegionStoreStatus {
    public RegionReaderStatus readerStatus;
    public RegionBuilderStatus builderStatus;
    public String tableName;
    public int nbBuckets;
}
