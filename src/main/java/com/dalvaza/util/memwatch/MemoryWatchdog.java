package com.dalvaza.util.memwatch;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import com.sun.management.HotSpotDiagnosticMXBean;

public class MemoryWatchdog {
    /** Writes the live objects of the Java heap into an .hprof file. */
    public static void dumpHeap(String filename) throws IOException {
        // true keeps only live objects in the dump. The call fails if the file already exists.
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(filename, true);
    }
}
