/**
 * Qualifies every element of these types, nested ones too, with one namespace.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "exa:exa.bee.deploy.v10", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package exa.bee.deploy.v10;
