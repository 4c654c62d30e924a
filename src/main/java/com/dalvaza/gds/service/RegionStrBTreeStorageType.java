package com.dalvaza.gds.service;

public class RegionStrBTreeStorageType extends RegionStorageType {
    public int nbElementInLeaf;
    public int[] nbBloomBitsPerElement; //alpha=(-log(p))/(pow(log(2),2)) where p is the false positive rate
    /**
     * Integer.MAX_VALUE by default, so bloom size is uncapped.
     */
    public int maxBloomSizeInB = Integer.MAX_VALUE;
}
