/*
 * Holds a packed colour signature as longs, filled by colorDescriptionNum.
 */
package com.dalvaza.graph;

public class GDImageDetectSignature {
  public long[] data;
}
