/*
 * Command that starts the named service through the native manager.
 */
package com.dalvaza.service.management;

public class ServiceStartCommand extends ServiceImpl
{

  public void run()
  {
    ServiceManager.serviceStart(serviceName);
  }
}
