/*
 * Checks that a job running echo every second writes to the scheduler's System.out, which is
 * captured in a buffer. It also computes the next triggers of an hour range from a given last
 * trigger.
 */
package com.dalvaza.util.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;

import org.junit.Test;

/** A scheduled command's output reaches the scheduler's stdout. */
public class SchedulerTest {
    @Test
    public void scheduledCommandOutputReachesStdout() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        RecurrentJob job = null;
        try {
            job = Scheduler.addJob(new Scheduler.ProcessExecuteJob("echo scheduled-hello"),
                Scheduler.parseCron(new String[] {"second", "*"}));
            // Polls up to 50 times, every 100 ms, or about 5 seconds, for the echoed line.
            for (int i = 0; i < 50 && !captured.toString().contains("scheduled-hello\n"); i++) {
                Thread.sleep(100);
            }
        } finally {
            if (job != null) {
                Scheduler.removeJob(job);
            }
            // Removing the job and restoring System.out in finally keeps a firing job and a
            // replaced stream away from later tests.
            System.setOut(out);
        }
        assertTrue(captured.toString(), captured.toString().contains("scheduled-hello\n"));
    }

    /** An hour range fires at each of its hours, and again from its first hour the next day. */
    @Test
    @SuppressWarnings("deprecation")
    public void hourRangeFiresAtEachOfItsHours() {
        Periodicity p = Scheduler.parseCron(new String[] {"hour", "5-9"});
        // The deprecated constructor counts years from 1900 and months from 0; the last trigger is
        // 9:30, inside the final hour of the range.
        Date last = new Date(126, 0, 10, 9, 30, 0);
        for (Date expected : new Date[] {new Date(126, 0, 11, 5, 0, 0), new Date(126, 0, 11, 6, 0, 0)}) {
            p.setLastTrigger(last);
            // Asking from 1 ms after the last trigger gives the next trigger strictly after it:
            // 5:00 the next day, then 6:00.
            last = p.nextTrigger(new Date(last.getTime() + 1));
            assertEquals(expected, last);
        }
    }
}
