/*
 * Checks profiling and small native utilities: task timing in profiling domains, a stop watch, the
 * nice value set for a thread, and a crash point that hangs the thread that reaches it.
 */
package com.dalvaza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvaza.profiling.ProfilingDomain;
import com.dalvaza.util.crash.Crash;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Profiling domains through NGProfiler, and the small native utilities of util. */
public class UtilNativesTest {
    @Test
    public void tasksOfEnabledDomainsAreTimed() {
        NGProfiler.enable();
        try {
            // Clearing first keeps tasks from earlier runs out of the call tree checked below.
            NGProfiler.clear(true);
            ProfilingDomain io = ProfilingDomain.get("io");
            io.getTask("read").begin();
            io.taskBegin("parse");
            io.taskEnd();
            io.getTask("read").end();
            ProfilingDomain.get("off").disable();
            ProfilingDomain.get("off").taskBegin("hidden");
            ProfilingDomain.get("off").taskEnd();
            String tree = NGProfiler.getCallTree(true);
            // parse began while read was open, so it is nested under read with two spaces of
            // indent; the disabled off domain contributes nothing.
            assertTrue(tree, tree.startsWith("io/read: 1 calls") && tree.contains("\n  io/parse: 1 calls"));
            assertFalse(tree, tree.contains("hidden"));
        } finally {
            NGProfiler.disable();
        }
    }

    @Test
    public void stopWatchCountsFromItsReference() {
        StopWatch w = new StopWatch(System.currentTimeMillis() - 5000);
        assertTrue(w.total() >= 5000 && w.total() < 6000);
        assertTrue(w.header(), w.header().matches("\\[\\d+ ms, \\+\\d+ ms\\] "));
        w.destroy();
    }

    @Test
    public void threadPriorityIsTheNiceValueOfTheThread() throws Exception {
        String[] nice = new String[1];
        Thread t = new Thread(() -> {
            SystemUtils.setThreadPriority(SystemUtils.PRIORITY_LOW);
            try {
                String stat = new String(Files.readAllBytes(Paths.get("/proc/thread-self/stat")));
                // Skipping past the last closing parenthesis and its space lands on the state
                // field, the third stat field, so index 16 is the nineteenth field, the nice
                // value. Searching from the last parenthesis copes with a thread name that holds
                // spaces or parentheses.
                nice[0] = stat.substring(stat.lastIndexOf(')') + 2).split(" ")[16];
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        t.join();
        assertEquals("5", nice[0]);
    }

    @Test
    public void crashPointHangsTheThreadThatReachesIt() throws Exception {
        Crash.add("ut.hang", Crash.ACTION_HANG_THREAD);
        Crash.check("ut.other");
        // The check of ut.other above returns at once. This thread is a daemon so that, once hung,
        // it does not keep the JVM alive.
        Thread t = new Thread(() -> Crash.check("ut.hang"));
        t.setDaemon(true);
        t.start();
        t.join(300);
        assertTrue(t.isAlive());
    }
}
