/*
 * Public field holder for one command: its name, target service, options and extra positional
 * arguments.
 */
package com.dalvaza.service.protocol_10;

public class ServiceCommand
{
  public String command;
  public String serviceName;
  public String commandLine;
  public String login;
  public String password;

  public boolean exists;
  public boolean isStarted;
  public String[] args;
}
