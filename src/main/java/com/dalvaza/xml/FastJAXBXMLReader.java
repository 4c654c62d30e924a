/*
 * Reads an XML file into a bound object: it parses the file to a DOM, takes the package from the
 * root element's namespace after its first colon, and unmarshals the root with that package's JAXB
 * context.
 */
package com.dalvaza.xml;

import java.io.File;
import java.io.IOException;

import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads an XML file into the object of its root element, bound through the ObjectFactory of the
 * package that the element's namespace names ("exa:&lt;package&gt;" or "jexa:&lt;package&gt;").
 */
public class FastJAXBXMLReader {
    public static Object readFrom(File f) throws SAXException, IOException, JAXBException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // Namespace awareness is needed for getNamespaceURI below; a document with a DOCTYPE
            // declaration is rejected.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = factory.newDocumentBuilder().parse(f).getDocumentElement();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        String ns = root.getNamespaceURI();
        if (ns == null || ns.indexOf(':') < 0) {
            throw new JAXBException("No package for the root element of " + f + " (namespace " + ns + ")");
        }
        String pkg = ns.substring(ns.indexOf(':') + 1);
        // getValue unwraps a JAXBElement result, so the caller gets the bound object whether or
        // not its class carries @XmlRootElement.
        return JAXBIntrospector.getValue(JAXBHelper.getJAXBContext(pkg).createUnmarshaller().unmarshal(root));
    }
}
