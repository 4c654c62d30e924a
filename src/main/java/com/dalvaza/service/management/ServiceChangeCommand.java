/*
 * Command that changes the named service's login and password through the native manager.
 */
package com.dalvaza.service.management;

public class ServiceChangeCommand extends ServiceImpl
{

  public void run()
  {
  	ServiceManager.serviceChange(serviceName, login, password);
  }
}
