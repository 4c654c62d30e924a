/*
 * Native parameters for reading a slot, made only through static factories because the constructor
 * is private. dataDeleted takes separate read parameters for data and for deleted entries, or one
 * set reused for both. data takes data parameters alone. Each factory creates an empty object and
 * then fills it natively.
 */
package com.dalvaza.gds;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

/*
 * Parameters for reading the slot, they don't contain the file names.
 */
public class SlotReadParams extends GNINativeObject
{
    static
    {
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.gds"));
    }
    private SlotReadParams() {}
    private native void dataDeletedInit(StorageReadParams data, StorageReadParams deleted);
    public static SlotReadParams dataDeleted(StorageReadParams data, StorageReadParams deleted)
    {
        SlotReadParams params = new SlotReadParams();
        params.dataDeletedInit(data, deleted);
        return params;
    }
    public static SlotReadParams dataDeleted(StorageReadParams params)
    {
        return dataDeleted(params, params);
    }

    private native void dataInit(StorageReadParams data);
    public static SlotReadParams data(StorageReadParams data)
    {
        SlotReadParams params = new SlotReadParams();
        params.dataInit(data);
        return params;
    }
}
