/*
 * Describes the build and compact methods of the stream warehouse service for the bee service
 * layer. One shared instance is created when the class loads; its constructor fills a method list
 * and per-method maps of input class, input package and whether input is required. Both methods
 * take an empty message type, need no input and have no output class or package, and SOAP is
 * reported off.
 */
package com.dalvaza.io2.atom;

import com.dalvaza.bee.BeeServiceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper for BeeServiceServletDelegate
 */
public class StreamWarehouseServiceBeeServiceHelper extends BeeServiceHelper {
   /**
    * Created eagerly when the class loads, so instance() never returns null.
    */
   private static StreamWarehouseServiceBeeServiceHelper instance = new StreamWarehouseServiceBeeServiceHelper();

   static public StreamWarehouseServiceBeeServiceHelper instance() {
      return instance;
   }

   @Override public boolean isSOAPEnabled() {
      return false;
   }

   /**
    * Maps are keyed by the method names added to this list, so a name must go into every map at
    * once.
    */
   private List<String> methods = new ArrayList<String>();
   private Map<String, Class<?>> inputClasses = new HashMap<String, Class<?>>();
   private Map<String, Boolean> inputRequired = new HashMap<String, Boolean>();
   private Map<String, String> inputPackages = new HashMap<String, String>();
   /** Registers the methods of this service with their input types (they answer nothing). */
   public StreamWarehouseServiceBeeServiceHelper() {
      methods.add("build");
      this.inputClasses.put("build", Build.class);
      this.inputPackages.put("build", "com.dalvaza.io2.atom");
      // false marks the build input as not required.
      this.inputRequired.put("build", false);
      methods.add("compact");
      this.inputClasses.put("compact", Compact.class);
      this.inputPackages.put("compact", "com.dalvaza.io2.atom");
      this.inputRequired.put("compact", false);
   }
   /** Returns all methods this bee services can handle. */
   public List<String> getMethods() {
      // This is the list itself, so changes by the caller change the registered methods.
      return methods;
   }
   @Override public Class<?> getInputClass(String method) {
      return inputClasses.get(method);
   }
   @Override public Class<?> getOutputClass(String method) {
      // null for every method, since neither method answers anything.
      return null;
   }
   @Override public String getInputPackage(String method) {
      return inputPackages.get(method);
   }
   @Override public String getOutputPackage(String method) {
      return null;
   }
   @Override public boolean getInputRequired(String method) {
      // The map holds a Boolean that is unboxed here; only build and compact have entries.
      return inputRequired.get(method);
   }
}
