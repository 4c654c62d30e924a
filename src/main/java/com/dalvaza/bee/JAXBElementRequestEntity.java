/*
 * Marshals a JAXB element once, in the constructor, with the JAXB context of the given package,
 * and keeps the bytes, so the body can be written any number of times and its length is known
 * beforehand.
 */
package com.dalvaza.bee;

import com.dalvaza.xml.JAXBHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.apache.commons.httpclient.methods.RequestEntity;

/** The XML of a JAXB element as the body of a request to a bee service. */
public class JAXBElementRequestEntity implements RequestEntity {
    private final byte[] content;

    public JAXBElementRequestEntity(JAXBElement<?> element, String pkg) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            JAXBHelper.getJAXBContext(pkg).createMarshaller().marshal(element, out);
        } catch (JAXBException e) {
            // A marshalling failure surfaces as IllegalArgumentException naming the element.
            throw new IllegalArgumentException("Cannot write " + element.getName() + " as XML", e);
        }
        content = out.toByteArray();
    }

    @Override
    public boolean isRepeatable() {
        // True because the bytes are held in memory, so a retried request can send them again.
        return true;
    }

    @Override
    public void writeRequest(OutputStream out) throws IOException {
        out.write(content);
    }

    @Override
    public long getContentLength() {
        return content.length;
    }

    @Override
    public String getContentType() {
        return "text/xml";
    }
}
