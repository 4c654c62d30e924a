/*
 * Plain record for one security package: its name, a comment and its maximum token size in an int.
 */
package com.dalvaza.ostools.windows;

public class SSPIPackage {
  public String name, comment;
  public int maxTokenSize;
}
