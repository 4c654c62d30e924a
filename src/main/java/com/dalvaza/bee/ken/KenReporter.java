/*
 * Callback receiving one message with its app, component, host, port, pid and timestamp.
 */
package com.dalvaza.bee.ken;

public interface KenReporter {
	void report(final String app, final String comp, final String host, int port, int pid,
	    long timestamp, final String message);
}
