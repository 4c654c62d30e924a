/*
 * Command that uninstalls the named service through the native manager.
 */
package com.dalvaza.service.management;

public class ServiceRemoveCommand extends ServiceImpl
{
  public void run()
  {
    ServiceManager.serviceUninstall(serviceName);
  }
}
