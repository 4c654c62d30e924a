/*
 * Describes one Bee service: its name, description, URL and list of methods. toXML writes it as a
 * BeeDescription element with one Method child per method, each holding its Parameter children.
 */
package com.dalvaza.bee;

import exa.bee.Method;
import exa.bee.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Bee Description
 *
 */
public class BeeDescription {
  
  public String name;
  public String description;
  /**
   * The two-argument constructor does not set url, so it stays "" and toXML writes url="".
   */
  public String url = "";
  public List<Method> methods;

  public BeeDescription(String name, String description, String url) {
    this.name = name;
    this.description = description;
    this.url = url;
    this.methods = new ArrayList<Method>();
  }

  
  public BeeDescription(String name, String description) {
    this.name = name;
    this.description = description;
    this.methods = new ArrayList<Method>();
  }
  
  public String toXML() {

    // The description attribute is always written as the literal empty string and does not come
    // from the description field. Values are concatenated as they are, without XML escaping.
    String xml = "  <BeeDescription name=\""+name+"\" url=\""+url+"\" description=\"\">\n";
    // methods is a public field, so it may have been set to null after construction; in that case
    // the element has no Method children.
    if(this.methods!=null) {
      for (Method method : this.methods) {
        xml += "    <Method name=\""+method.getName()+"\" " +
            "inputClass=\""+method.getInputClass()+"\" "+
            "description=\""+method.getDescription()+"\" "+
            "outputClass=\""+method.getOutputClass()+"\">\n";
        // A method with a null parameter list produces a Method element with no Parameter
        // children.
        if(method.getParameter()!=null) {
          for (Parameter p : method.getParameter()) {
           xml += "      <Parameter name=\""+p.getName()+"\" " +
               "type=\""+p.getType()+"\" "+
               "description=\""+p.getDescription()+"\" />\n";
         }
        }
        xml +="    </Method>\n";
      }
    }
    xml += "  </BeeDescription>\n";
    
    return xml;
  }
}
