/*
 * Looks up the named service's status, stores whether it exists, is started and its login, then
 * prints them.
 */
package com.dalvaza.service.management;

public class ServiceStatusCommand extends ServiceImpl
{

  public void run()
  {
    ServiceStatus status = ServiceManager.serviceStatus(serviceName);
    exists = status.exists;
    isStarted = status.isStarted;
    login = status.userName;
    System.out.println("exists=" + exists + " isStarted=" + isStarted + " login=" + login);
  }
}
