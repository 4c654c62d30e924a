package com.dalvaza.bee;

/**
 * Supplies the port object.
 */
public interface PortCreator {

    /**
     * Typed as Object, so the concrete port type is left to the caller.
     */
    public Object getPort();
}
