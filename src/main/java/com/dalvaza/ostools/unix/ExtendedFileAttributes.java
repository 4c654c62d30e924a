/*
 * Lists a file's extended attributes through a native method whose library is loaded in the static
 * initializer; main prints them as name=value lines.
 */
package com.dalvaza.ostools.unix;

import java.io.IOException;

public class ExtendedFileAttributes {
    static { System.loadLibrary(com.dalvaza.gni.GNI.getLibraryName("com.dalvaza.ostools.unix")); }

    /**
     * As main reads it, the result is null when attributes are not supported, empty when there are
     * none, and otherwise a flat array of names each followed by its value.
     */
    public static native String[] list(String path) throws IOException;

    public static void main(String[] args) throws IOException {
        String[] attr = list(args[0]);
        if(attr == null) {
            System.out.println("Attributes are not supported for: " + args[0]);
        } else if(attr.length == 0) {
            System.out.println("Found no attributes for: " + args[0]);
        } else {
            System.out.println("Found attributes for: " + args[0]);
            for(int i = 0; i < attr.length; i += 2)
                System.out.println(attr[i] + "=" + attr[i+1]);
        }
    }
}
