/*
 * Returns a host identifier of the machine or user kind from native code, and offers a
 * command-line entry that prints one.
 */
package com.dalvaza.util.system;

import com.dalvaza.gni.GNI;

public class HostId {
    static {
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.util.system"));
    }

    public static final int HOSTID_MACHINE = 0;
    public static final int HOSTID_USER = 1;

    /**
     * Return a unique identifier for the host.
     */
    public static native String hostId(final int kind);

    public static native String osHostId();

    public static String hostId() {
        return hostId(HOSTID_MACHINE);
    }

    /**
     * Maps the command-line word to a kind constant; any other word throws
     * IllegalArgumentException.
     */
    private static int getKind(final String kind) {
        if ("machine".equals(kind)) {
            return HOSTID_MACHINE;
        }
        else if ("user".equals(kind)) {
            return HOSTID_USER;
        }
        throw new IllegalArgumentException("invalid kind");
    }

    public static void main(final String[] args) {
        if (args.length != 0 && "--help".equals(args[0])) {
            System.err.println("usage: ... [machine|user]");
        }
        else {
            // With no argument the machine kind is used; --help prints usage instead of an id.
            int kind = args.length == 0 ? HOSTID_MACHINE : getKind(args[0]);
            String id = hostId(kind);
            System.out.println(id);
        }
    }
}
