package com.dalvaza.util.system;

import com.dalvaza.gni.GNI;

/**
 * Shares its simple name with java.lang.Process, so code that uses both must qualify one of them.
 */
public class Process {
    static {
        // Loads the shared native library; every method below is native apart from the loading
        // itself.
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.util.system"));
    }
    
    /**
     * Returns native stacks.
     */
    public static native String getNativeStacks() throws Exception;

    /** 
     * Causes immediate abnormal termination of the process.
     * No destructors will be run, output streams will not be flushed
     * etc. This is like exit() but signaling an abnormal termination.
     */
    public static native void nativeAbort();

    /**
     * Test assertion, will abort the process if not verified.
     */
    public static native void nativeAssert(boolean test);

    /**
     * Dereference NULL and crash with a SIGSEGV.
     */
    public static native void nativeSegv();

    /**
     * Divide by zero to raise an exception.
     */
    public static native int nativeIntDiv(int x, int y);
    
    /**
     * Sleep for a specified number of milliseconds.
     */
    public static native void nativeSleep(final int timeOutMillis);

    
    /**
     * Returns process PID.
     */
    public static native long getPid();

    /**
     * Returns true if running in 32-bit mode.
     */
    public static native boolean is32Bit();

    /**
     * Returns current username.
     */
    public static native String getUsername();

    /**
     * Returns current hostname.
     */
    public static native String getHostname();

    /**
     * Returns current kernel version.
     */
    public static native String getKernelVersionString();

    /**
     * Returns processor architecture.
     */
    public static native String getArchitecture();
}
