/*
 * Converts service messages to and from XML. write chooses by class: a JAXB-annotated class is
 * marshalled through its package's JAXB context, wrapped in an element named after the class in
 * namespace "exa:" plus the package; any other object is written with StAX from its public
 * instance fields, recursing into nested objects. readFrom reverses only the second form: it
 * parses a DOM, resolves the class from the root's namespace and name, requires a FleaMessage, and
 * fills public fields from child elements by reflection. Types accepted by isValue are written as
 * text and parsed back by value.
 */
package com.dalvaza.xml;

import com.dalvaza.flea.FleaMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML of the service messages. A schema class (JAXB annotated) is written with JAXB; any other
 * message (e.g. a FLEA message) is written from its public fields: its element is its class name in
 * namespace "exa:&lt;package&gt;", each field an element (a list, one element per item; an object,
 * its fields inside). readFrom reads a FLEA message of the latter form back.
 */
public class ExaXML {

    public static String writeToString(Object o, boolean pretty) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(o, out, pretty);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void writeTo(Object o, OutputStream out) throws Exception {
        write(o, out, false);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void write(Object o, OutputStream out, boolean pretty) throws Exception {
        Class<?> c = o.getClass();
        String pkg = c.getPackage().getName();
        if (c.isAnnotationPresent(XmlType.class) || c.isAnnotationPresent(XmlRootElement.class)) {
            Marshaller m = JAXBHelper.getJAXBContext(pkg).createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, pretty);
            // The explicit JAXBElement supplies the root name, so a class without @XmlRootElement
            // can still be marshalled: Ls in package com.x becomes element Ls in namespace
            // exa:com.x.
            m.marshal(new JAXBElement(new QName("exa:" + pkg, c.getSimpleName()), c, o), out);
            return;
        }
        XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
        w.writeStartDocument("UTF-8", "1.0");
        w.writeStartElement(c.getSimpleName());
        // Declared as the default namespace, so the root and every unprefixed field element below
        // it fall in "exa:" plus the package.
        w.writeDefaultNamespace("exa:" + pkg);
        writeFields(w, o);
        w.writeEndElement();
        w.writeEndDocument();
        w.flush();
    }

    private static void writeFields(XMLStreamWriter w, Object o) throws Exception {
        for (Field f : fields(o.getClass())) {
            Object v = f.get(o);
            // A List field yields one element per item, each named after the field; any other
            // value, null included, is wrapped as a one-item list so the same loop handles it.
            // Null items, and so null fields, write nothing, as does an empty list.
            for (Object item : v instanceof List ? (List<?>) v : java.util.Collections.singletonList(v)) {
                if (item == null) {
                    continue;
                }
                w.writeStartElement(f.getName());
                if (isValue(item.getClass())) {
                    w.writeCharacters(item.toString());
                } else {
                    writeFields(w, item);
                }
                w.writeEndElement();
            }
        }
    }

    /** Reads a FLEA message written from its public fields; its class is named by its element and namespace. */
    public static Object readFrom(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Namespace awareness makes getNamespaceURI and getLocalName work below; a document with a
        // DOCTYPE declaration is rejected.
        Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        String ns = root.getNamespaceURI();
        if (ns == null || ns.indexOf(':') < 0) {
            throw new IOException("No message class for element " + root.getLocalName() + " in namespace " + ns);
        }
        // The package is everything after the first colon of the namespace: root Files in
        // "exa:com.x.cmd" loads com.x.cmd.Files. The class is loaded without being initialised,
        // and only a FleaMessage subtype is accepted.
        Class<?> c = Class.forName(ns.substring(ns.indexOf(':') + 1) + "." + root.getLocalName(), false,
                Thread.currentThread().getContextClassLoader());
        if (!FleaMessage.class.isAssignableFrom(c)) {
            throw new IOException("No message class for element " + root.getLocalName() + " in namespace " + ns);
        }
        return read(root, c);
    }

    @SuppressWarnings("unchecked")
    private static Object read(Element e, Class<?> c) throws Exception {
        if (isValue(c)) {
            return value(e.getTextContent(), c);
        }
        Object o = c.getDeclaredConstructor().newInstance();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            // getField finds only public fields, inherited ones included, and throws
            // NoSuchFieldException for an element with no matching field, ending the whole read;
            // text and comment nodes were skipped just above.
            Field f = c.getField(n.getLocalName());
            if (List.class.isAssignableFrom(f.getType())) {
                // The item class comes from the field's declared type argument, so the field must
                // be a List parameterized with a concrete class. Items are appended in document
                // order; a field the constructor left null gets a fresh ArrayList first.
                Class<?> item = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
                if (f.get(o) == null) {
                    f.set(o, new ArrayList<Object>());
                }
                ((List<Object>) f.get(o)).add(read((Element) n, item));
            } else {
                // A repeated element for a non-list field overwrites the earlier value, so the
                // last one wins.
                f.set(o, read((Element) n, f.getType()));
            }
        }
        return o;
    }

    private static List<Field> fields(Class<?> c) {
        List<Field> ret = new ArrayList<Field>();
        for (Field f : c.getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                ret.add(f);
            }
        }
        return ret;
    }

    private static boolean isValue(Class<?> c) {
        // Any primitive or Number subclass counts as a value, but value parses only String, int,
        // long, double and boolean with their wrappers; any other such type throws
        // IllegalArgumentException when read.
        return c.isPrimitive() || c == String.class || Number.class.isAssignableFrom(c) || c == Boolean.class;
    }

    private static Object value(String s, Class<?> c) {
        if (c == String.class) return s;
        // Numbers and booleans are trimmed, while strings are kept as written; Boolean.valueOf
        // gives true only for "true" in any case, so any other text reads as false.
        if (c == int.class || c == Integer.class) return Integer.valueOf(s.trim());
        if (c == long.class || c == Long.class) return Long.valueOf(s.trim());
        if (c == double.class || c == Double.class) return Double.valueOf(s.trim());
        if (c == boolean.class || c == Boolean.class) return Boolean.valueOf(s.trim());
        throw new IllegalArgumentException("Cannot read a " + c.getName() + " from XML");
    }
}
