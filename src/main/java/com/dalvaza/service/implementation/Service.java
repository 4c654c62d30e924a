/*
 * Static entry point that forwards its arguments unchanged to RunService.main.
 */
package com.dalvaza.service.implementation;

public class Service
{ 
  public static void serviceEntryPoint(String[] args) throws InstantiationException, IllegalAccessException, ClassNotFoundException
  {
    RunService.main(args);
  }

}
