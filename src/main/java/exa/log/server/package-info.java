/**
 * Binds the package's JAXB types to the exa:exa.log.server namespace, with their elements
 * namespace-qualified.
 */
@javax.xml.bind.annotation.XmlSchema(namespace = "exa:exa.log.server", elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package exa.log.server;
