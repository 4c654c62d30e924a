/*
 * Parses dashed options naming a service and an implementation class, creates that class
 * reflectively and passes both to a native dispatcher. On failure it prints the stack trace, can
 * hold the console open until return is pressed, and then rethrows the error as one of main's
 * declared checked types or as a runtime exception.
 */
package com.dalvaza.service.implementation;

import com.dalvaza.gni.GNI;

import java.io.IOException;

public class RunService
{
  static {
    // Loading the library in the static initializer makes sure it is present before
    // startServiceCtrlDispatcher can be called.
    System.loadLibrary(GNI.getLibraryName("com.dalvaza.service.implementation"));
  }

  /**
   * Implemented in the loaded native library, which receives the service name and the
   * implementation instance.
   */
  public static native void startServiceCtrlDispatcher(final String name, final ServiceImplementation impl);

  public static void main(String[] args) throws InstantiationException, IllegalAccessException, ClassNotFoundException
  {
    String serviceName = null;
    String className = null;
    boolean waitOnError = false;
    for(int i=0; i<args.length; i++) {
      // Every option must begin with '-', so an empty string or a bare word such as 'name' is
      // rejected.
      if(args[i].length() == 0 || args[i].charAt(0)!='-')
        throw new IllegalArgumentException("malformed argument: "+args[i]);
      String arg = args[i];
      // Strips all leading dashes, so '-name' and '--name' are treated alike.
      while (arg.length() != 0 && arg.charAt(0) == '-')
        arg = arg.substring(1);
      if (arg.equalsIgnoreCase("serviceName") || arg.equalsIgnoreCase("name")) {
        // The value is the next element; if the option is the last argument, args[i] throws
        // ArrayIndexOutOfBoundsException.
        i++;
        serviceName = args[i];
      } else if (arg.equalsIgnoreCase("className")) {
        i++;
        className = args[i];
      } else if (arg.equalsIgnoreCase("waitOnError") || arg.equalsIgnoreCase("wait-on-error")) {
        waitOnError = true;
      } else
        throw new IllegalArgumentException("malformed argument: "+args[i]);
    }
    
    if (serviceName == null)
      throw new IllegalArgumentException("Missing argument: serviceName");
    
    if (className == null)
      throw new IllegalArgumentException("Missing arumgnet: className");

    try {
      // Needs an accessible no-argument constructor; a class that does not implement
      // ServiceImplementation fails the cast with ClassCastException, which the catch rethrows as
      // a RuntimeException.
      Object obj = Class.forName(className).newInstance();
      ServiceImplementation impl = (ServiceImplementation)obj;
    		startServiceCtrlDispatcher(serviceName, impl);
    } catch (Exception e) {
      e.printStackTrace();

      if (waitOnError) {
        // keep the console open until the user presses return
        try {
          System.err.println();
          System.err.println("*** PRESS RETURN KEY TO EXIT ***");
          System.in.read();
        } catch (IOException e1) {
          // ignore
        }
      }
      
      // Rethrows checked types under their own type to match main's throws clause, and wraps any
      // other checked exception.
      if (e instanceof InstantiationException)
        throw (InstantiationException)InstantiationException.class.cast(e);
      if (e instanceof IllegalAccessException)
        throw (IllegalAccessException)IllegalAccessException.class.cast(e);
      if (e instanceof ClassNotFoundException)
        throw (ClassNotFoundException)ClassNotFoundException.class.cast(e);
      if (e instanceof RuntimeException)
        throw (RuntimeException)RuntimeException.class.cast(e);
      throw new RuntimeException(e);
    }
    
  }
}
