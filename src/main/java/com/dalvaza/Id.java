/*
 * Holds one shared long constant, NOID, for other code to use as a fixed id.
 */
package com.dalvaza;

/**
 * Id constants.
 */
public class Id {
  public static final long NOID=0xFFFFFFFEl;
}
