/*
 * Exposes the build and compact operations of the target StreamWarehouseService over HTTP,
 * choosing the operation from the request's path info. A POST may carry an XML body, which is
 * unmarshalled with the package's JAXB context and handed to call; a GET always passes no input.
 * call sends each request to target and substitutes a default Build or Compact when the input is
 * absent or of another type. Both handlers answer 204 with no body, or 404 for an unknown path.
 * target must be set before the first request.
 */
package com.dalvaza.io2.atom;

import com.dalvaza.bee.BeeServiceServletDelegate;
import com.dalvaza.xml.JAXBHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

/**
 * Servlet wrapper for the java StreamWarehouseService class: build and compact, which answer nothing.
 */
public class StreamWarehouseServiceBeeServletDelegate implements BeeServiceServletDelegate {
   /**
    * Set from outside; call dereferences it on every request.
    */
   public StreamWarehouseService target;

   @Override public void handleObjectPost(String format, String[] accept, HttpServletRequest req, HttpServletResponse resp) throws Exception {
      String method = req.getPathInfo();
      if (method.equals("/build") || method.equals("/compact")) {
         Object in = null;
         // A content length of -1 (unknown) also counts as a body, while any non-XML format leaves
         // in null.
         if (req.getContentLength() != 0 && (format.equals("text/xml") || format.equals("application/xml"))) {
            JAXBContext context = JAXBHelper.getJAXBContext("com.dalvaza.io2.atom");
            Unmarshaller u = context.createUnmarshaller();
            XMLInputFactory xif = XMLInputFactory.newInstance();
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            in = ((JAXBElement<?>) u.unmarshal(xif.createXMLStreamReader(req.getInputStream()))).getValue();
         }
         call(method, in);
         resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
      } else {
         resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Method not found: " + method);
      }
   }

   @Override public void handleGET(String[] accept, HttpServletRequest req, HttpServletResponse resp) throws Exception {
      String method = req.getPathInfo();
      if (method == null) {
         throw new IllegalArgumentException("NO METHOD");
      } else if (method.equals("/build") || method.equals("/compact")) {
         call(method, null);
         resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
      } else {
         resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Method not found: " + method);
      }
   }

   private void call(String method, Object in) {
      if (method.equals("/build")) {
         target.build(in instanceof Build ? (Build) in : new Build());
      } else {
         target.compact(in instanceof Compact ? (Compact) in : new Compact());
      }
   }
}
