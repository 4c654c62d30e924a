/*
 * Unchecked exception, with or without a message; callers need not declare or catch it.
 */
package com.dalvaza.bee.gateway;

public class PortNotFoundException extends RuntimeException {

	private static final long serialVersionUID = -5111803046848717848L;

	public PortNotFoundException(String msg) {
		super(msg);
	}

	public PortNotFoundException() {
		super();
	}

}
