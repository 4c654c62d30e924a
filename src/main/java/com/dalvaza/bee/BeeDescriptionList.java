/*
 * Groups BeeDescription objects under a process name and joins their XML inside one namespaced
 * BeeDescriptionList root element.
 */
package com.dalvaza.bee;

import java.util.ArrayList;
import java.util.List;

/**
 * Bee Description List
 *
 */
public class BeeDescriptionList {
  
  public String processName;
  public List<BeeDescription> bees;

  public BeeDescriptionList(String processName, List<BeeDescription> beesDescription) {
    this.processName = processName;
    // A null list is replaced by an empty one, so toXML can loop over bees without a null check.
    this.bees = beesDescription!=null?beesDescription:new ArrayList<BeeDescription>();
  }
  
  public BeeDescriptionList(String processName) {
    this.processName = processName;
    this.bees = new ArrayList<BeeDescription>();
  }
  
  public String toXML() throws KeyNotFoundException {
    // The processName attribute is read from the "processName" entry of GlobalBeegistry, not from
    // the processName field. A missing key raises the declared KeyNotFoundException.
    String xml = "<BeeDescriptionList xmlns=\"jexa:com.dalvaza.bee\" processName=\""+
      ((String)GlobalBeegistry.instance().get("processName"))+"\">\n";
    for (BeeDescription bee : bees) {
      xml += bee.toXML(); 
    }
    xml += "</BeeDescriptionList>";
    return xml;
  }
}
