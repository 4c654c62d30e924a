/*
 * Second entry point that passes its arguments unchanged to Run.main.
 */
package com.dalvaza.service.management;

public class Server
{

  public static void main(String[] args)
  {
    Run.main(args);
  }

}
