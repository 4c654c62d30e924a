package com.dalvaza.console;

/** A command failure whose message is all the user needs to see. */
public class ConsoleException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The executor prints this message alone, without an "Error:" prefix or a stack trace.
     */
    public ConsoleException(String message) {
        super(message);
    }
}
