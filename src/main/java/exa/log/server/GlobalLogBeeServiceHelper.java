/*
 * Describes the six global log service operations by name. For each one it records its input and
 * output classes, their packages, and whether input is required. Instance initializers fill all
 * the tables when an object is built, and the getters look them up by method name. One shared
 * instance is created when the class initializes.
 */
package exa.log.server;

import com.dalvaza.bee.BeeServiceHelper;

import exa.bee.LongValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalLogBeeServiceHelper extends BeeServiceHelper {

  public GlobalLogBeeServiceHelper() {
  }

  /**
   * Built eagerly, so the tables are filled before the first call to instance().
   */
  private static GlobalLogBeeServiceHelper instance = new GlobalLogBeeServiceHelper();
  public static GlobalLogBeeServiceHelper instance() {
    return instance;
  }

  public boolean isSOAPEnabled() {
    return false;
  }

  /**
   * Operation names in the order the initializer blocks register them.
   */
  private List<String> methods = new ArrayList<String>();
  private Map<String, Class<?>> inputClasses = new HashMap<String, Class<?>>();
  private Map<String, Boolean> inputRequired = new HashMap<String, Boolean>();
  private Map<String, Class<?>> outputClasses = new HashMap<String, Class<?>>();
  private Map<String, String> inputPackages = new HashMap<String, String>();
  private Map<String, String> outputPackages = new HashMap<String, String>();

  {
    // Each block registers one operation. A null input class means there is no request payload,
    // and a null output class means there is no result. Operations without output have no entry in
    // outputPackages, so getOutputPackage returns null for them.
    methods.add("addGlobalLogEntry");
    outputClasses.put("addGlobalLogEntry", null);
    inputClasses.put("addGlobalLogEntry", AddGlobalLogEntry.class);
    inputPackages.put("addGlobalLogEntry", "exa.log.server");
    inputRequired.put("addGlobalLogEntry", true);
  }
  {
    methods.add("getGlobalLogs");
    outputClasses.put("getGlobalLogs", GlobalLogEntryList.class);
    inputClasses.put("getGlobalLogs", GetGlobalLogs.class);
    inputPackages.put("getGlobalLogs", "exa.log.server");
    outputPackages.put("getGlobalLogs", "exa.log.server");
    inputRequired.put("getGlobalLogs", true);
  }
  {
    methods.add("getLastLogs");
    outputClasses.put("getLastLogs", GlobalLogEntryList.class);
    inputClasses.put("getLastLogs", null);
    inputPackages.put("getLastLogs", "exa.log.server");
    outputPackages.put("getLastLogs", "exa.log.server");
    // Required is set to true here even though the input class is null; the same holds for the
    // following no-input operations.
    inputRequired.put("getLastLogs", true);
  }
  {
    methods.add("clearGlobalLogEntryStore");
    outputClasses.put("clearGlobalLogEntryStore", null);
    inputClasses.put("clearGlobalLogEntryStore", null);
    inputPackages.put("clearGlobalLogEntryStore", "exa.log.server");
    inputRequired.put("clearGlobalLogEntryStore", true);
  }
  {
    methods.add("flushGlobalLogEntryStore");
    outputClasses.put("flushGlobalLogEntryStore", null);
    inputClasses.put("flushGlobalLogEntryStore", null);
    inputPackages.put("flushGlobalLogEntryStore", "exa.log.server");
    inputRequired.put("flushGlobalLogEntryStore", true);
  }
  {
    methods.add("countGlobalLogEntries");
    outputClasses.put("countGlobalLogEntries", LongValue.class);
    inputClasses.put("countGlobalLogEntries", null);
    inputPackages.put("countGlobalLogEntries", "exa.log.server");
    outputPackages.put("countGlobalLogEntries", "exa.bee");
    inputRequired.put("countGlobalLogEntries", true);
  }

  public List<String> getMethods() {
    return methods;
  }

  /**
   * Returns null for a name that was never registered.
   */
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
    return outputPackages.get(method);
  }

  public boolean getInputRequired(String method) {
    // Unboxing the map value means an unregistered name throws NullPointerException instead of
    // returning false.
    return (boolean) inputRequired.get(method);
  }

}
