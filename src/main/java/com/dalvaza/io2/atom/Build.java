/*
 * Empty JAXB type for the build message; it carries no fields.
 */
package com.dalvaza.io2.atom;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Build", propOrder = {})
public class Build {


}
