package com.dalvaza.bee;

/**
 * Implemented by objects that are started and later stopped.
 */
public interface Startable {

    /**
     * Start the object
     */
    public void start();

    /**
     * Stop the object
     */
    public void stop();
}
