/*
 * Exposes native calls that set thread or process priority, with named levels from 20 down to -20,
 * where a lower number means a higher priority.
 */
package com.dalvaza.util;

public class SystemUtils {
    static {
        System.loadLibrary("jnicomdalvazautil");
    }

    public static native void setThreadPriority(int prio);
    public static native void setProcessPriority(int prio);

    public final static int PRIORITY_LOWEST = 20;
    public final static int PRIORITY_VERY_LOW = 10;
    public final static int PRIORITY_LOW = 5;
    public final static int PRIORITY_NORMAL = 0;
    public final static int PRIORITY_HIGH = -5;
    public final static int PRIORITY_VERY_HIGH = -10;
    public final static int PRIORITY_HIGHEST = -20;
}
