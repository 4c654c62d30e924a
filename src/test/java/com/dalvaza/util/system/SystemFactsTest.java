/*
 * Checks process-level facts: a variable set through Environment reads back and disappears when
 * set to null, and PerformanceCounters gives thread counts, memory figures, CPU times and handle
 * counts within plausible bounds.
 */
package com.dalvaza.util.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemFactsTest {
    @Test
    public void environmentOfTheProcess() {
        Environment.set("DALVAZA_TEST_VARIABLE", "v");
        assertEquals("v", Environment.get("DALVAZA_TEST_VARIABLE"));
        Environment.set("DALVAZA_TEST_VARIABLE", null);
        assertNull(Environment.get("DALVAZA_TEST_VARIABLE"));
    }

    @Test
    public void performanceCounters() {
        assertTrue(PerformanceCounters.getThreadCount() >= Thread.activeCount());
        long[] memory = PerformanceCounters.getProcessMemoryUsage();
        // The first memory figure must be at least the second, and the second must exceed 10 << 20
        // bytes, which is 10 MiB.
        assertTrue(memory[0] >= memory[1] && memory[1] > 10 << 20);
        long cpu = PerformanceCounters.getThreadCPUTimeNs();
        // The busy loop spins for 50 ms of wall time, but the check below asks for only 20 ms of
        // thread CPU, so time lost to scheduling does not fail the test.
        for (long end = System.nanoTime() + 50_000_000; System.nanoTime() < end;) {
        }
        assertTrue(PerformanceCounters.getThreadCPUTimeNs() - cpu >= 20_000_000);
        long[] process = PerformanceCounters.getProcessCPUTime();
        assertTrue(process[0] + process[1] >= PerformanceCounters.getThreadCPUTime() / 10);
        assertTrue(PerformanceCounters.getProcessHandlesCount() >= 3);
    }
}
