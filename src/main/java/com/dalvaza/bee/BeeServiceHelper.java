/*
 * Abstract per-method metadata supplied by a helper class: input and output classes and packages,
 * whether input is required, and whether SOAP is enabled.
 */
package com.dalvaza.bee;

public abstract class BeeServiceHelper {
  public abstract Class<?> getOutputClass(String method);
  public abstract Class<?> getInputClass(String method);
  public abstract String getInputPackage(String method);
  public abstract String getOutputPackage(String method);
  public abstract boolean getInputRequired(String method);
  public abstract boolean isSOAPEnabled();
}
