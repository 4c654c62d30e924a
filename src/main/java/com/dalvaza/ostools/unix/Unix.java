/*
 * Binds native Unix calls, from a library loaded in the static initializer, for user and group id
 * lookups, password checks, resource limits and glibc malloc tuning. The shorter checkLogin
 * overloads fill the missing domain and service with null and delegate to the four-argument native
 * method. The RLIMIT_ and M_ constants are the selector values these native methods take.
 */
package com.dalvaza.ostools.unix;

import java.io.IOException;
import java.util.NoSuchElementException;

public class Unix {
    static { System.loadLibrary(com.dalvaza.gni.GNI.getLibraryName("com.dalvaza.ostools.unix")); }

    // User/group information
    public static native int getUserId(String login) throws NoSuchElementException, IOException;
    public static native String getUserName(int uid) throws NoSuchElementException;
    public static native int getGroupId(String groupname) throws NoSuchElementException;
    public static native String getGroupName(int gid) throws NoSuchElementException;

    // Authentication
    public static String[] checkLogin(String login, String password) throws IOException {
        return checkLogin(login, password, null, null);
    }

    /**
     * Passes null for the service.
     */
    public static String[] checkLogin(String login, String password, String domain) throws IOException {
        return checkLogin(login, password, domain, null);
    }

    public static native String[] checkLogin(String login, String password, String domain, String service) throws IOException;

    // Limits and resources
    public static final int RLIMIT_CORE = 1;
    public static final int RLIMIT_CPU = 2;
    public static final int RLIMIT_DATA = 3;
    public static final int RLIMIT_FSIZE = 4;
    public static final int RLIMIT_NOFILE = 5;
    public static final int RLIMIT_STACK = 6;
    public static final int RLIMIT_AS = 7;
    public static final int RLIMIT_RSS = 8;
    public static final int RLIMIT_NPROC = 9;
    public static final int RLIMIT_MEMLOCK = 10;
    public static final int RLIMIT_LOCKS = 11;
    public static final int RLIMIT_SIGPENDING = 12;
    public static final int RLIMIT_MSGQUEUE = 13;
    public static final int RLIMIT_NICE = 14;
    public static final int RLIMIT_RTPRIO = 15;
    public static final int RLIMIT_RTTIME = 16;

    /**
     * Both limit methods declare IllegalArgumentException and NoSuchMethodException, so callers
     * must handle the checked NoSuchMethodException even when the resource value is one of the
     * constants above.
     */
    public static native long[] getRLimit(int resource) throws IllegalArgumentException, NoSuchMethodException;
    public static native void setRLimit(int resource, long[] values) throws IllegalArgumentException, NoSuchMethodException;

    // GLIBC MALLOC OPTIONS
    public static final int M_MXFAST = 1;
    public static final int M_NLBLKS = 2;
    public static final int M_GRAIN = 3;
    public static final int M_KEEP = 4;
    public static final int M_TRIM_THRESHOLD = -1;
    public static final int M_TOP_PAD = -2;
    public static final int M_MMAP_THRESHOLD = -3;
    public static final int M_MMAP_MAX = -4;
    public static final int M_CHECK_ACTION = -5;
    public static final int M_PERTURB = -6;
    public static final int M_ARENA_TEST = -7;
    public static final int M_ARENA_MAX = -8;

    /**
     * Takes one of the M_ keys and a value; it returns nothing, so the caller gets no report of
     * whether the option was accepted.
     */
    public static native void mallopt(int key, int value);
}
