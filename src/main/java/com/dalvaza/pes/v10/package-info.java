/**
 * Places every element of the package in its namespace, qualified.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "exa:com.dalvaza.pes.v10", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package com.dalvaza.pes.v10;
