/*
 * KenException subtype; its name argument becomes the exception message.
 */
package com.dalvaza.bee.ken;

public class KenProcessNotFoundException extends KenException {
  public KenProcessNotFoundException(String name){
    super(name);
  }
}
