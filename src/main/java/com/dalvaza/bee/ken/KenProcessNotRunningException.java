/*
 * KenException subtype so callers can catch this case on its own.
 */
package com.dalvaza.bee.ken;

public class KenProcessNotRunningException extends KenException {
  public KenProcessNotRunningException(String name) {
    super(name);
  }
}
