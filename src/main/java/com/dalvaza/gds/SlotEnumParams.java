/*
 * Builds native enumeration parameters for slots from storage enumeration parameters. Objects come
 * only from the static factories, which create the instance and then let a native method fill it.
 */
package com.dalvaza.gds;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

/*
 * Parameters for enumerating the slots: the enumeration parameters of the data and of the deleted storages.
 */
public class SlotEnumParams extends GNINativeObject
{
    static
    {
        // The native library loads once, when the class is initialized, before any native init can
        // run.
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.gds"));
    }
    private SlotEnumParams() {}
    private native void dataDeletedInit(StorageEnumParams data, StorageEnumParams deleted);
    public static SlotEnumParams dataDeleted(StorageEnumParams data, StorageEnumParams deleted)
    {
        SlotEnumParams params = new SlotEnumParams();
        params.dataDeletedInit(data, deleted);
        return params;
    }
    public static SlotEnumParams dataDeleted(StorageEnumParams params)
    {
        // Uses one set of parameters for both the data and the deleted storages.
        return dataDeleted(params, params);
    }

    private native void dataInit(StorageEnumParams data);
    public static SlotEnumParams data(StorageEnumParams data)
    {
        SlotEnumParams params = new SlotEnumParams();
        params.dataInit(data);
        return params;
    }
}
