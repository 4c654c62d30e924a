/*
 * Describes the log service's callable operations to the BeeServiceHelper base. The constructor
 * fills parallel maps keyed by operation name, and each getter looks up that name. Five operations
 * are registered, each taking a required input type from package exa.bee and having no output
 * class, which fits the 204 replies of the servlet delegate. One shared instance is created when
 * the class loads and is returned by instance().
 */
package com.dalvaza.bee.services;

import exa.bee.PurgeLog;
import exa.bee.RotateLog;
import exa.bee.RotateLogIfSize;
import exa.bee.SetLogLevel;
import exa.bee.SetLoggerLogLevel;

public class Log4EServiceBeeServiceHelper extends com.dalvaza.bee.BeeServiceHelper {
  /**
   * Built eagerly when the class loads, so instance() never returns null.
   */
  private static Log4EServiceBeeServiceHelper instance = new Log4EServiceBeeServiceHelper();

  public static Log4EServiceBeeServiceHelper instance() {
    return instance;
  }

  public boolean isSOAPEnabled() {
    return false;
  }

  /**
   * Registration order is kept here, so getMethods lists purgeLog, rotateLog, rotateLogIfSize,
   * setLogLevel and setLoggerLogLevel in that order; the list itself is returned, so callers can
   * change it.
   */
  private java.util.List<String> methods = new java.util.ArrayList<String>();
  private java.util.Map<String, Class<?>> inputClasses = new java.util.HashMap<String, Class<?>>();
  private java.util.Map<String, Boolean> inputRequired = new java.util.HashMap<String, Boolean>();
  private java.util.Map<String, Class<?>> outputClasses = new java.util.HashMap<String, Class<?>>();
  private java.util.Map<String, String> inputPackages = new java.util.HashMap<String, String>();
  private java.util.Map<String, String> outputPackages = new java.util.HashMap<String, String>();

  public Log4EServiceBeeServiceHelper() {
    methods.add("purgeLog");
    // A null output class is stored for each operation, so getOutputClass returns null for these
    // names just as it does for an unknown name.
    outputClasses.put("purgeLog", null);
    inputClasses.put("purgeLog", PurgeLog.class);
    inputPackages.put("purgeLog", "exa.bee");
    inputRequired.put("purgeLog", Boolean.TRUE);
    methods.add("rotateLog");
    outputClasses.put("rotateLog", null);
    inputClasses.put("rotateLog", RotateLog.class);
    inputPackages.put("rotateLog", "exa.bee");
    inputRequired.put("rotateLog", Boolean.TRUE);
    methods.add("rotateLogIfSize");
    outputClasses.put("rotateLogIfSize", null);
    inputClasses.put("rotateLogIfSize", RotateLogIfSize.class);
    inputPackages.put("rotateLogIfSize", "exa.bee");
    inputRequired.put("rotateLogIfSize", Boolean.TRUE);
    methods.add("setLogLevel");
    outputClasses.put("setLogLevel", null);
    inputClasses.put("setLogLevel", SetLogLevel.class);
    inputPackages.put("setLogLevel", "exa.bee");
    inputRequired.put("setLogLevel", Boolean.TRUE);
    methods.add("setLoggerLogLevel");
    outputClasses.put("setLoggerLogLevel", null);
    inputClasses.put("setLoggerLogLevel", SetLoggerLogLevel.class);
    inputPackages.put("setLoggerLogLevel", "exa.bee");
    inputRequired.put("setLoggerLogLevel", Boolean.TRUE);
  }

  public java.util.List<String> getMethods() {
    return methods;
  }

  public Class<?> getInputClass(String method) {
    return inputClasses.get(method);
  }

  public Class<?> getOutputClass(String method) {
    return outputClasses.get(method);
  }

  public String getInputPackage(String method) {
    return inputPackages.get(method);
  }

  public String getOutputPackage(String method) {
    // The constructor puts no entries in outputPackages, so this returns null for every name.
    return outputPackages.get(method);
  }

  public boolean getInputRequired(String method) {
    // The stored Boolean is unboxed, so asking about a name that was never registered throws
    // NullPointerException instead of returning false.
    return inputRequired.get(method);
  }
}
