/*
 * Mutable holder for a token annotation's text, tag and numeric kind.
 */
package com.dalvaza.bee.samples.flisservice.token;

public class Annotation {
   public String str;
   public String tag;
   public int kind;
}
