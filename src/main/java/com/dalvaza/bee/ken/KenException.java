/*
 * Checked exception carrying a message; the process exceptions here extend it.
 */
package com.dalvaza.bee.ken;

public class KenException extends Exception {
  public KenException(String name) {
     super(name);
  }
}
