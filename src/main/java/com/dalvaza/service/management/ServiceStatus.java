/*
 * Result holder filled by the native status query with existence, running state and account name.
 */
package com.dalvaza.service.management;

public class ServiceStatus
{
  public boolean isStarted;
  public boolean exists;
  public String userName;
}
