/*
 * Native bindings to install, remove, start, stop, query and reconfigure a service by name. The
 * library loads when the class initializes, so it is in place before any of these methods can run.
 */
package com.dalvaza.service.management;

import com.dalvaza.gni.GNI;

public class ServiceManager
{
  static {
    System.loadLibrary(GNI.getLibraryName("com.dalvaza.service.management"));
  }
  
  public static native boolean serviceInstall(String serviceName, String commandLine, String login, String password);
  public static native boolean serviceUninstall(String serviceName);
  public static native boolean serviceStart(String serviceName);
  public static native boolean serviceStop(String serviceName);
  /**
   * Returns a ServiceStatus object that the native code builds.
   */
  public static native ServiceStatus serviceStatus(String serviceName);
  public static native boolean serviceChange(String serviceName, String login, String password);
  
}
