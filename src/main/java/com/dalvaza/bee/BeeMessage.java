package com.dalvaza.bee;

/**
* This class is used in the communication between the client and the service
* when JAXB is not used. 
*/
public class BeeMessage {
  public String className;
  /**
   * Flattened key/value pairs: even indexes hold keys, odd indexes hold values.
   */
  public String[] arguments;

  public BeeMessage(String className, String[] arguments) {
    this.className = className;
    // The array is stored as given, not copied.
    this.arguments = arguments;
  }
  
  public BeeMessage(String className) {
    this.className = className;
    this.arguments = null;
  }
  
  public void addArgument(String key, String value) {
    if(arguments == null) {
      this.arguments = new String[] {key, value};
      return;
    }
    
    // Each call grows the array by two, e.g. length 4 becomes 6 with the new pair at indexes 4 and
    // 5.
    String[] ret = new String[arguments.length+2];
    System.arraycopy(arguments, 0, ret, 0, arguments.length);
    ret[arguments.length]=key;
    ret[arguments.length+1]=value;    
    arguments = ret;
    return;
  }
  
}
