/*
 * JAXB registry for this package: the element AutoRotation in namespace "jexa:com.dalvaza.bee.log"
 * maps to AutoRotation, which is the namespace form that Beegistry turns into this package name
 * when it binds configuration values.
 */
package com.dalvaza.bee.log;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {
  private final static QName _AutoRotation_QNAME = new QName("jexa:com.dalvaza.bee.log", "AutoRotation");

  public ObjectFactory() {
  }

  public AutoRotation createAutoRotation() {
    return new AutoRotation();
  }

  @XmlElementDecl(namespace = "jexa:com.dalvaza.bee.log", name = "AutoRotation")
  public JAXBElement<AutoRotation> createAutoRotation(AutoRotation value) {
    return new JAXBElement<AutoRotation>(_AutoRotation_QNAME, AutoRotation.class, null, value);
  }
}
