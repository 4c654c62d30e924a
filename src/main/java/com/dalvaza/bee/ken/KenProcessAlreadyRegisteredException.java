/*
 * KenException subtype; its name argument becomes the exception message.
 */
package com.dalvaza.bee.ken;

public class KenProcessAlreadyRegisteredException extends KenException {
  public KenProcessAlreadyRegisteredException(String name) {
    super(name);
  }
}
