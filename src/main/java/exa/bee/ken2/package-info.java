/**
 * Puts every element of exa.bee.ken2 in a namespace-qualified XML form.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "exa:exa.bee.ken2", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package exa.bee.ken2;
