/*
 * Sets up its native dispatch state once, from the constructor.
 */
package com.dalvaza.gds.service;

public class RandomRegionBucketDispatcher extends RegionBucketDispatcher {
    public RandomRegionBucketDispatcher() {
        init();
    }

    private native void init();
}
