/*
 * KenException subtype; its name argument becomes the exception message.
 */
package com.dalvaza.bee.ken;

public class KenProcessRunningException extends KenException {
  public KenProcessRunningException(String name) {
    super(name);
  }
}
