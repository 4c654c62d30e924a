/*
 * Writes one TestSuite at a time as a testsuite XML document into xmlDir, with counts of tests,
 * failures, errors and skips from TestSuite.count and a testcase element per case. A failed case
 * gets an error or failure child with the message, the exception class and the trace, and a
 * skipped case without a failure gets an empty skipped element.
 */
package com.dalvaza.junit.listener;

import com.dalvaza.junit.listener.TestSuiteModelBuilder.TestCase;
import com.dalvaza.junit.listener.TestSuiteModelBuilder.TestSuite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the report of a test suite as XML in the JUnit report format that build tools read:
 * one file TEST-&lt;class&gt;.xml per suite in the given directory.
 */
public class TestSuiteModelToXml {
    private final File xmlDir;

    public TestSuiteModelToXml(String xmlDir) {
        this.xmlDir = new File(xmlDir);
    }

    public void write(TestSuite suite) throws IOException {
        // mkdirs returns false when the directory already exists, so only a path that still is no
        // directory fails.
        if (!xmlDir.mkdirs() && !xmlDir.isDirectory()) {
            throw new IOException("Could not create " + xmlDir);
        }
        // The suite time is the sum of its case times, not the wall time of the class.
        double seconds = 0;
        for (TestCase t : suite.testCases) {
            seconds += t.seconds;
        }
        // Named after the class, so writing the same suite name twice replaces the earlier file.
        OutputStream os = new FileOutputStream(new File(xmlDir, "TEST-" + suite.name + ".xml"));
        try {
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(os, "UTF-8");
            w.writeStartDocument("UTF-8", "1.0");
            w.writeStartElement("testsuite");
            w.writeAttribute("name", suite.name);
            w.writeAttribute("tests", Integer.toString(suite.testCases.size()));
            w.writeAttribute("failures", Integer.toString(suite.count(true, false, false)));
            w.writeAttribute("errors", Integer.toString(suite.count(false, true, false)));
            w.writeAttribute("skipped", Integer.toString(suite.count(false, false, true)));
            w.writeAttribute("time", Double.toString(seconds));
            for (TestCase t : suite.testCases) {
                w.writeStartElement("testcase");
                w.writeAttribute("classname", suite.name);
                w.writeAttribute("name", t.name);
                w.writeAttribute("time", Double.toString(t.seconds));
                if (t.failure != null) {
                    w.writeStartElement(t.error ? "error" : "failure");
                    String message = t.failure.getMessage();
                    if (message != null) {
                        w.writeAttribute("message", message);
                    }
                    w.writeAttribute("type", t.failure.getException().getClass().getName());
                    w.writeCharacters(t.failure.getTrace());
                    w.writeEndElement();
                } else if (t.skipped) {
                    w.writeEmptyElement("skipped");
                }
                w.writeEndElement();
            }
            w.writeEndElement();
            w.writeEndDocument();
            // Closing the XMLStreamWriter does not close the underlying stream, so the finally
            // block closes os, also when writing fails.
            w.close();
        } catch (XMLStreamException e) {
            throw new IOException("Could not write the report of " + suite.name, e);
        } finally {
            os.close();
        }
    }
}
