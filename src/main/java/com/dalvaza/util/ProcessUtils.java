/*
 * Helpers for child processes. execAndLog runs a command to completion and logs its output line by
 * line. getEnv flattens a map into the name=value array Runtime.exec takes. PipingStreamGobbler
 * copies a stream on a daemon thread. All of them log through the single "exa.process" logger.
 */
package com.dalvaza.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;

import org.apache.log4j.Logger;

public class ProcessUtils {
    private static final Logger log = Logger.getLogger("exa.process");

    /** Runs a command, logs what it prints and returns its exit code. */
    public static int execAndLog(String[] command) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(command);
        // Merging stderr into stdout lets one reader drain both. Otherwise a child that fills its
        // error pipe could block.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // Closing stdin gives the child end of input at once, so a command that reads input does
        // not wait on it.
        p.getOutputStream().close();
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        try {
            String line;
            // Output is read to the end before waitFor. Waiting first could hang while the child
            // is blocked on a full pipe.
            while ((line = reader.readLine()) != null) {
                // Each line is prefixed with the program, e.g. "[tar] done".
                log.info("[" + command[0] + "] " + line);
            }
        } finally {
            reader.close();
        }
        return p.waitFor();
    }

    /** The environment as "name=value" strings, for Runtime.exec. */
    public static String[] getEnv(Map<String, String> env) {
        String[] ret = new String[env.size()];
        int i = 0;
        for (Map.Entry<String, String> e : env.entrySet()) {
            // The entries follow the map's iteration order.
            ret[i++] = e.getKey() + "=" + e.getValue();
        }
        return ret;
    }

    /** Copies a stream into another until its end, e.g. the output of a child process into a log file. */
    public static class PipingStreamGobbler extends Thread {
        private final InputStream in;
        private final OutputStream out;

        public PipingStreamGobbler(InputStream in, OutputStream out) {
            super("PipingStreamGobbler");
            // A daemon thread, so a copy still running does not keep the JVM alive.
            setDaemon(true);
            this.in = in;
            this.out = out;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[8192];
            try {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    // Flushing each chunk makes output appear in out as it arrives.
                    out.flush();
                }
            } catch (IOException e) {
                // A read or write error ends the copy at debug level. Neither stream is closed
                // here.
                log.debug("Stream copy ended", e);
            }
        }
    }
}
