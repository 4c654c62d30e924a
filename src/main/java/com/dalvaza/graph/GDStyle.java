/*
 * Integer style codes; the nonzero ones occupy separate bits (1, 2, 4).
 */
package com.dalvaza.graph;

public class GDStyle {
  public final static int STYLE_ARC = 0;
  public final static int STYLE_PIE = 0;
  public final static int STYLE_CHORD = 1;
  public final static int STYLE_NOFILL = 2;
  public final static int STYLE_EDGED = 4;
}
