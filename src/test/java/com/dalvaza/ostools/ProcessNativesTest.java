/*
 * Calls native helpers for the process and file utilities and checks them against what the JVM
 * reports, such as the pid from ProcessHandle and the user.name property. It also checks the
 * exceptions raised for a missing file and for an unknown resource limit.
 */
package com.dalvaza.ostools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvaza.ostools.unix.Unix;
import com.dalvaza.util.NGProfiler;
import com.dalvaza.util.system.AtExit;

import java.io.IOException;

import org.junit.Test;

/** The natives that the start of a bee process reaches. */
public class ProcessNativesTest {
    @Test
    public void processFacts() {
        long pid = ProcessHandle.current().pid();
        assertEquals(pid, com.dalvaza.util.system.Process.getPid());
        // Unqualified Process is this package's class, because a type in the same package takes
        // precedence over java.lang.Process.
        assertEquals(pid, Process.getCurrentPid());
        assertTrue(Process.isAlivePid((int) pid));
        assertFalse(com.dalvaza.util.system.Process.is32Bit());
        assertEquals(System.getProperty("user.name"), com.dalvaza.util.system.Process.getUsername());
        AtExit.register();
        AtExit.unregister();
        NGProfiler.disable();
        assertFalse(NGProfiler.enabled());
    }

    @Test(expected = IOException.class)
    public void deviceAndInodeOfAMissingFileFails() throws IOException {
        assertEquals(3, FileAttributes.getFileDeviceAndInode("/").length);
        FileAttributes.getFileDeviceAndInode("/no/such/file");
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownResourceLimitIsRefused() throws Exception {
        Unix.mallopt(Unix.M_MMAP_THRESHOLD, 256 * 1024);
        // Resource number 99 should be refused with IllegalArgumentException, which ends the test.
        Unix.setRLimit(99, new long[] {1, 1});
    }
}
