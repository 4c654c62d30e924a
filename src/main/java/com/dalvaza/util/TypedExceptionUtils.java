/*
 * Writes a Throwable, its stack frames and its cause chain as nested XML with StAX, and reads that
 * XML back into Throwables with DOM. write produces what read consumes: one exception element per
 * throwable, its frame children in stack order, and its cause as a nested exception element.
 * unserialize does not throw for bad input; a parse or rebuild failure comes back as an
 * IOException object for the caller to throw or log.
 */
package com.dalvaza.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Exceptions over the wire, so that a client rethrows what the service threw:
 * <pre>
 * &lt;exception class="java.lang.IllegalArgumentException" message="..."&gt;
 *   &lt;frame class="..." method="..." file="..." line="12"/&gt;...
 *   &lt;exception class="..."&gt; (the cause) &lt;/exception&gt;
 * &lt;/exception&gt;
 * </pre>
 */
public class TypedExceptionUtils {

    public static void serialize(OutputStream out, Throwable t) throws IOException {
        try {
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            w.writeStartDocument("UTF-8", "1.0");
            // Depth starts at 0 and bounds the recursion over causes.
            write(w, t, 0);
            w.writeEndDocument();
            w.flush();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    private static void write(XMLStreamWriter w, Throwable t, int depth) throws XMLStreamException {
        w.writeStartElement("exception");
        w.writeAttribute("class", t.getClass().getName());
        if (t.getMessage() != null) {
            // The attribute is left out for a null message, so read can rebuild the null.
            w.writeAttribute("message", t.getMessage());
        }
        for (StackTraceElement e : t.getStackTrace()) {
            w.writeEmptyElement("frame");
            w.writeAttribute("class", e.getClassName());
            w.writeAttribute("method", e.getMethodName());
            if (e.getFileName() != null) {
                w.writeAttribute("file", e.getFileName());
            }
            // Always written, including negative values such as -2 for native frames, because read
            // parses it unconditionally.
            w.writeAttribute("line", Integer.toString(e.getLineNumber()));
        }
        // Stops at a self-cause and after 20 nested causes, so at most 21 exception elements are
        // written. Longer chains, and longer loops, are cut there.
        if (t.getCause() != null && t.getCause() != t && depth < 20) {
            write(w, t.getCause(), depth + 1);
        }
        w.writeEndElement();
    }

    /**
     * Rebuilds the exception of its class when it has a (String) constructor, else a RuntimeException
     * saying the class; an unreadable answer gives an IOException saying so.
     */
    public static Throwable unserialize(InputStream in) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Rejects any DOCTYPE in the input, so it cannot declare entities. The feature name is
            // Xerces-specific.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return read(factory.newDocumentBuilder().parse(in).getDocumentElement());
        } catch (Exception e) {
            return new IOException("Unreadable exception from the service", e);
        }
    }

    private static Throwable read(Element e) {
        String className = e.getAttribute("class");
        String message = e.hasAttribute("message") ? e.getAttribute("message") : null;
        Throwable cause = null;
        List<StackTraceElement> frames = new ArrayList<StackTraceElement>();
        // Frames are kept in document order to restore the stack. A nested exception element
        // becomes the cause, and if there are several, the last one wins.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals("frame")) {
                Element f = (Element) n;
                frames.add(new StackTraceElement(f.getAttribute("class"), f.getAttribute("method"),
                        f.hasAttribute("file") ? f.getAttribute("file") : null, Integer.parseInt(f.getAttribute("line"))));
            } else if (n instanceof Element && n.getNodeName().equals("exception")) {
                // Recursion rebuilds the cause chain from the innermost exception out.
                cause = read((Element) n);
            }
        }
        Throwable t;
        try {
            // Passing false loads the class without running its static initializer. asSubclass
            // rejects names that are not Throwables, and only a public (String) constructor is
            // used.
            t = Class.forName(className, false, TypedExceptionUtils.class.getClassLoader())
                    .asSubclass(Throwable.class).getConstructor(String.class).newInstance(message);
        } catch (Exception notRebuilt) {
            // Any failure keeps the class name in the message, e.g. "com.x.MyError: bad input".
            t = new RuntimeException(className + (message == null ? "" : ": " + message));
        }
        // A constructor may already set a cause, and initCause would then throw, so it is skipped
        // in that case.
        if (cause != null && t.getCause() == null) {
            t.initCause(cause);
        }
        // Replaces the trace captured by the constructor here with the service's frames.
        t.setStackTrace(frames.toArray(new StackTraceElement[frames.size()]));
        return t;
    }
}
