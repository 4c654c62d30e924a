package com.dalvaza.util.scheduler;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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
            for (int i = 0; i < 50 && !captured.toString().contains("scheduled-hello\n"); i++) {
                Thread.sleep(100);
            }
        } finally {
            if (job != null) {
                Scheduler.removeJob(job);
            }
            System.setOut(out);
        }
        assertTrue(captured.toString(), captured.toString().contains("scheduled-hello\n"));
    }
}
