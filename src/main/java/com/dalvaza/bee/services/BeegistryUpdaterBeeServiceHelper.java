/*
 * Describes the single jBeegistryUpdate method of the registry update service for the generic bee
 * service machinery: its input and output classes, their package, that input is required, and that
 * SOAP is off. The constructor fills lookup maps keyed by method name, and each getter reads one
 * of them. A shared instance is held in a static field, while the public constructor still allows
 * separate instances.
 */
package com.dalvaza.bee.services;

import com.dalvaza.bee.BeeServiceHelper;

import exa.bee.BeegistryChangeStatus;
import exa.bee.JBeegistryUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper for BeeServiceServletDelegate
 */
public class BeegistryUpdaterBeeServiceHelper extends BeeServiceHelper {
   /**
    * Created eagerly when the class loads, so instance() never returns null.
    */
   private static BeegistryUpdaterBeeServiceHelper instance = new BeegistryUpdaterBeeServiceHelper();

   static public BeegistryUpdaterBeeServiceHelper instance() {
      return instance;
   }

   /**
    * Returning false marks this service as not offered over SOAP.
    */
   @Override public boolean isSOAPEnabled() {
      return false;
   }

   /**
    * Every map is keyed by the names listed in methods and is filled only in the constructor.
    */
   private List<String> methods = new ArrayList<String>();
   private Map<String, Class<?>> inputClasses = new HashMap<String, Class<?>>();
   private Map<String, Boolean> inputRequired = new HashMap<String, Boolean>();
   private Map<String, Class<?>> outputClasses = new HashMap<String, Class<?>>();
   private Map<String, String> inputPackages = new HashMap<String, String>();
   private Map<String, String> outputPackages = new HashMap<String, String>();
   /** Registers the methods of this service with their input and output types. */
   public BeegistryUpdaterBeeServiceHelper() {
      methods.add("jBeegistryUpdate");
      this.outputClasses.put("jBeegistryUpdate", BeegistryChangeStatus.class);
      this.inputClasses.put("jBeegistryUpdate", JBeegistryUpdate.class);
      this.inputPackages.put("jBeegistryUpdate", "exa.bee");
      this.outputPackages.put("jBeegistryUpdate", "exa.bee");
      this.inputRequired.put("jBeegistryUpdate", true);
   }
   /** Returns all methods this bee services can handle. */
   public List<String> getMethods() {
      return methods;
   }
   /* (non-Javadoc)
    * @see com.dalvaza.bee.BeeServiceHelper#getInputClass(java.lang.String)
    */
   @Override public Class<?> getInputClass(String method) {
      // An unknown method name returns null.
      return inputClasses.get(method);
   }
   /* (non-Javadoc)
    * @see com.dalvaza.bee.BeeServiceHelper#getOutputClass(java.lang.String)
    */
   @Override public Class<?> getOutputClass(String method) {
      return outputClasses.get(method);
   }
   /* (non-Javadoc)
    * @see com.dalvaza.bee.BeeServiceHelper#getInputPackage(java.lang.String)
    */
   @Override public String getInputPackage(String method) {
      // Both packages are exa.bee, the package the servlet delegate also uses for its JAXB
      // context.
      return inputPackages.get(method);
   }
   /* (non-Javadoc)
    * @see com.dalvaza.bee.BeeServiceHelper#getOutputPackage(java.lang.String)
    */
   @Override public String getOutputPackage(String method) {
      return outputPackages.get(method);
   }
   /* (non-Javadoc)
    * @see com.dalvaza.bee.BeeServiceHelper#getInputRequired(java.lang.String)
    */
   @Override public boolean getInputRequired(String method) {
      // The map value is unboxed, so an unknown method name throws NullPointerException instead of
      // returning false.
      return inputRequired.get(method);
   }
}
