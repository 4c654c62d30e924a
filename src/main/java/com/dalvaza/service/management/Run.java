/*
 * Builds a service management command from dashed options in two passes over the arguments, then
 * runs it. The first pass reads only -command to pick the command subclass, and the second fills
 * that object's fields. Because of this, options may come before or after -command.
 */
package com.dalvaza.service.management;

import java.util.ArrayList;
import java.util.List;

public class Run
{
  public static void main(String[] args)
  {
    List<String> moreArgs = new ArrayList<String>();
    
    ServiceImpl cmd = null;
    for (int pass=0; pass<2; pass++) {
      boolean moreArgsSeen = false;
      for(int i=0; i<args.length; i++) {
        // In pass 1 the first argument without a leading '-', and every argument after it whether
        // dashed or not, becomes a positional argument; pass 0 just skips such arguments.
        if (moreArgsSeen || args[i].length() == 0 || args[i].charAt(0)!='-') {
          if (pass == 1) {
            moreArgs.add(args[i]);
            moreArgsSeen = true;
          }
          continue;
        }
        
        String command = args[i];
        while (command.length() != 0 && command.charAt(0) == '-')
          command = command.substring(1);
        
        // Every option takes the next element as its value, even in the pass that ignores it, so
        // both passes stay aligned.
        i++;
        String arg = args[i];
        
        if (command.equalsIgnoreCase("command")) {
          if (pass == 0) {
            if (arg.equalsIgnoreCase("install"))
              cmd = new ServiceInstallCommand();
            else if (arg.equalsIgnoreCase("remove"))
              cmd = new ServiceRemoveCommand();
            else if (arg.equalsIgnoreCase("start"))
              cmd = new ServiceStartCommand();
            else if (arg.equalsIgnoreCase("stop"))
              cmd = new ServiceStopCommand();
            else if (arg.equalsIgnoreCase("status"))
              cmd = new ServiceStatusCommand();
            else if (arg.equalsIgnoreCase("change"))
              cmd = new ServiceChangeCommand();
            else
              throw new IllegalArgumentException("Invalid command "+arg);
          } else {
            // cmd was created in pass 0; without any -command option it is still null, and this or
            // any other field assignment throws NullPointerException.
            cmd.command = arg;
          }
        } else if (command.equalsIgnoreCase("serviceName")) {
          if (pass == 1)
            cmd.serviceName = arg;
        } else if (command.equalsIgnoreCase("commandLine")) {
          if (pass == 1)
            cmd.commandLine = arg;
        } else if (command.equalsIgnoreCase("login")) {
          if (pass == 1)
            cmd.login = arg;
        } else if (command.equalsIgnoreCase("password")) {
          if (pass == 1)
            cmd.password = arg;
        } else if (command.equalsIgnoreCase("exists")) {
          if (pass == 1)
            cmd.exists = Boolean.parseBoolean(arg);
        } else if (command.equalsIgnoreCase("isStarted")) {
          if (pass == 1)
            cmd.isStarted = Boolean.parseBoolean(arg);
        } else throw new IllegalArgumentException("malformed argument: "+command);
      }
    }

    // For '-command start -serviceName foo x y', cmd is a ServiceStartCommand with command
    // 'start', serviceName 'foo' and args {'x','y'}.
    cmd.args = moreArgs.toArray(new String[0]);
    
    cmd.run();
  }

}
