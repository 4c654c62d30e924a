package com.dalvaza.gni;

/**
 * Object which have a C++ internal pointer
 */
public abstract class GNIObject {

    /**
     * The C++ internal pointer associated
     */
    private transient long __gni_user_data;

    /**
     * Prints the raw native pointer held by this object, for debugging.
     */
    public void printInternalCppPointer(String message) {
        System.out.println(message + ": " + __gni_user_data);
    }
}
