package com.dalvaza.util;

import org.apache.log4j.Logger;

/** Loggers of the service servlets, whose exceptions are logged with filtered stacks (see ExceptionUtils). */
public class CleanStackLogger {
    /**
     * Log4j keeps one logger per name, so repeated calls share it.
     */
    public static Logger getLogger(String name) {
        return Logger.getLogger(name);
    }
}
