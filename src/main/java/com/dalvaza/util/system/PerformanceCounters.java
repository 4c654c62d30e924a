package com.dalvaza.util.system;

import com.dalvaza.gni.GNI;

public class PerformanceCounters {
    /**
     * Stays false when the native library cannot be loaded.
     */
    static boolean supported = false;

    static {
        // A load failure is caught so the class still initializes; native calls then throw
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary(GNI.getLibraryName("com.dalvaza.util.system"));
            supported = true;
        } catch(final UnsatisfiedLinkError e) {
        }
    }
    
    /**
     * Instance method, although it reads the static flag set at class load.
     */
    public boolean isSupported() {
        return supported;
    }
    
    public static native long getThreadCPUTime();

    public static native long getThreadCPUTimeNs();

    /**
     * Get CPU time spent by all threads with respect to real time (timer ticks with load).
     */
    public static native long getTicksCPUTime();

    /**
     * Get the total number of app threads.
     */
    public static native int getThreadCount();
    
    /**
     * Returns CPU times of the process, in 100ths of seconds
     * (kernelTime, userTime)
     */
    public static native long[] getProcessCPUTime();

    /**
     * Get VMEM and VMRSS in bytes.
     */
    public static native long[] getProcessMemoryUsage();

    /**
     * Returns disk IO bytes read and written.
     * [read, write].
     */
    public static native long[] getProcessMemoryIO();

    /**
     * Get number of handles user by current process.
     */
    public static native long getProcessHandlesCount();
}
