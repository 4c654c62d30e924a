/*
 * Command that stops the named service through the native manager.
 */
package com.dalvaza.service.management;

public class ServiceStopCommand extends ServiceImpl
{

  public void run()
  {
    ServiceManager.serviceStop(serviceName);
  }
}
