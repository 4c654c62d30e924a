/*
 * Static entry point to the native logging library, which is loaded first, with level setters, log
 * rotation and purging.
 */
package com.dalvaza.log4ng;

/**
 * Top level for the Log4NG bindings.
 *
 */
public class Log4NG {
    static {
        System.loadLibrary("jnicomdalvazalog4ng");
    }
    public static Logger getRootLogger() {
        return rootLogger;
    }
    public native static void setRootLevel(String level);
    public native static void setLevel(String logger, String level);
    public native static void logToRundir(String prefix);

    /**
     * Flushing before and after the notice puts buffered output and the notice in the old files.
     * The Windows std handles are detached around the native rotation and restored in finally,
     * even if the rotation throws.
     */
    public synchronized static void rotateLogs() {
    	System.out.flush();
    	System.err.flush();
        System.err.println("Log4NG: rotating logs now");
    	System.out.flush();
    	System.err.flush();
        boolean[] windowsHandles = StdioSetter.unsetWindowsStdOutput();
        try {
            rotateLogsInternal();
        }
        finally {
            StdioSetter.restoreWindowsStdOutput(windowsHandles);
        }
    }
    public native static void purgeLogs(int retentionDays);

    protected native static void rotateLogsInternal();

    /**
     * Static initializers run in text order. This null assignment must stay above the block that
     * builds the root logger, or it would overwrite it.
     */
    private static Logger rootLogger = null;
    static {
        rootLogger = new Logger();
        rootLogger.initRoot();
    }
}
