/**
 * Puts every element of exa.bee in a namespace-qualified XML form.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "exa:exa.bee", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package exa.bee;
