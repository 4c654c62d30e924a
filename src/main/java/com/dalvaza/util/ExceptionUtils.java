package com.dalvaza.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {
    /** The stack trace of an exception, as printed by printStackTrace. */
    public static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** The stack trace without the frames of the servlet container and of reflection. */
    public static String filteredStackTrace(Throwable t) {
        StringBuilder sb = new StringBuilder();
        // Each line is matched after trimming its leading tab. "Caused by" headers and the frames
        // of other packages are kept as printed.
        for (String line : stackTrace(t).split("\n")) {
            String frame = line.trim();
            // Dropping frames never drops the exception lines themselves, so causes stay readable.
            if (!(frame.startsWith("at org.eclipse.jetty.") || frame.startsWith("at java.base/jdk.internal.reflect.")
                    || frame.startsWith("at java.base/java.lang.reflect.") || frame.startsWith("at javax.servlet."))) {
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }
}
