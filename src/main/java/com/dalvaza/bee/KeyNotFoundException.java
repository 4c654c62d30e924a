package com.dalvaza.bee;

/** Thrown when a beegistry key holds no value. */
public class KeyNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The message names the key, e.g. "Key not found: log4e.LEVEL".
     */
    public KeyNotFoundException(String key) {
        super("Key not found: " + key);
    }
}
