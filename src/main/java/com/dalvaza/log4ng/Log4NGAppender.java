/*
 * Bridges log4j to the native logger by passing each event's timestamp, numeric level, logger
 * name, thread name and text to an InternalAppender owned by the instance. When the event carries
 * a throwable, the message and the stack lines are joined into one string first.
 */
package com.dalvaza.log4ng;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

public class Log4NGAppender extends AppenderSkeleton {
    static {
        // Runs before any constructor, so the library is loaded before the InternalAppender is
        // built.
        System.loadLibrary("jnicomdalvazalog4ng");
    }

    public Log4NGAppender() {
        appender = new InternalAppender();
    }

    /**
     * ALL maps to 9, TRACE 8, DEBUG 7, INFO 5, WARN 4, ERROR 3, FATAL 2 and OFF 1. Any other level
     * gives 0, and a null level throws NullPointerException.
     */
    public static int log4NGLevelForLevel(Level level) {
        if (level.equals(Level.ALL)) {
            return 9;
        }
        if (level.equals(Level.TRACE)) {
            return 8;
        }
        if (level.equals(Level.DEBUG)) {
            return 7;
        }
        if (level.equals(Level.INFO)) {
            return 5;
        }
        if (level.equals(Level.WARN)) {
            return 4;
        }
        if (level.equals(Level.ERROR)) {
            return 3;
        }
        if (level.equals(Level.FATAL)) {
            return 2;
        }
        if (level.equals(Level.OFF)) {
            return 1;
        }
        return 0;
    }

    protected void append(LoggingEvent event) {
        String[] backtrace = event.getThrowableStrRep();
        if (backtrace==null) {
            // normal fast path
            this.appender.append(
                    event.getTimeStamp(),
                    Log4NGAppender.log4NGLevelForLevel(event.getLevel()),
                    event.getLoggerName(),
                    event.getThreadName(),
                    event.getRenderedMessage());
        } else {
            // A null message becomes empty, so the text still starts with ": ".
            String message = event.getRenderedMessage();
            if (message==null) message="";
            StringBuilder builder = null;
            // Only the message length is checked. A message over 10240 chars gets a fresh builder,
            // so the per-thread one does not keep a large buffer.
            if (message.length()>_10kb) {
                builder = new StringBuilder();
            } else {
                builder = Log4NGAppender.tlsBuilder.get();
            }
            builder.append(message).append(": ");
            boolean first=true;
            // Joins the stack lines with newlines and no trailing one. For "boom" with lines "E"
            // and "at x", the result is "boom: E\nat x".
            for (String str : backtrace) {
                if (first) {
                    builder.append(str);
                    first = false;
                } else {
                    builder.append('\n').append(str);
                }
            }
            this.appender.append(
                    event.getTimeStamp(),
                    Log4NGAppender.log4NGLevelForLevel(event.getLevel()),
                    event.getLoggerName(),
                    event.getThreadName(),
                    builder.toString());
        }
    }

    /**
     * Frees the native side, and the cleared field keeps the handle from being used again.
     */
    public void close() {
        this.appender.close();
        this.appender=null;
    }

    /**
     * The appender formats nothing itself, because raw event fields go straight to native code.
     */
    public boolean requiresLayout() {
        return false;
    }

    private InternalAppender appender;
    private static final int _10kb = 10240;
    private static ThreadLocal<StringBuilder> tlsBuilder =
        new ThreadLocal<StringBuilder> () {
            @Override
            protected synchronized StringBuilder initialValue() {
                return new StringBuilder();
            }
            @Override
            public StringBuilder get() {
                StringBuilder builder = super.get();
                builder.setLength(0);
                return builder;
            }
    };
}
