/*
 * Installs the named service through the native manager and stops with an exception when no
 * command line was given.
 */
package com.dalvaza.service.management;

public class ServiceInstallCommand extends ServiceImpl
{

  public void run()
  {
    if(commandLine == null)
      throw new RuntimeException("No commandline defined ; please use --commandline");
  	
    ServiceManager.serviceInstall(serviceName, commandLine, login, password);
  }
}
