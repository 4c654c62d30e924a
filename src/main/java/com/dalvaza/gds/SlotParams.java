/*
 * Native parameters for building slots, made only through static factories because the constructor
 * is private. dataDeleted takes storage parameters for data and for deleted entries, or one set
 * reused for both. data takes data parameters alone. Each factory creates an empty object and then
 * fills it natively before returning it.
 */
package com.dalvaza.gds;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

/**
 * Parameters to build slots.
 */
public class SlotParams extends GNINativeObject
{
    static
    {
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.gds"));
    }
    private SlotParams() {}
    private native void dataDeletedInit(StorageParams data, StorageParams deleted, boolean dropDeleted);
    public static SlotParams dataDeleted(StorageParams data, StorageParams deleted, boolean dropDeleted)
    {
        SlotParams params = new SlotParams();
        params.dataDeletedInit(data, deleted, dropDeleted);
        return params;
    }
    public static SlotParams dataDeleted(StorageParams params, boolean dropDeleted)
    {
        return dataDeleted(params, params, dropDeleted);
    }

    private native void dataInit(StorageParams data, boolean dropDeleted);
    public static SlotParams data(StorageParams data, boolean dropDeleted)
    {
        SlotParams params = new SlotParams();
        params.dataInit(data, dropDeleted);
        return params;
    }
}
