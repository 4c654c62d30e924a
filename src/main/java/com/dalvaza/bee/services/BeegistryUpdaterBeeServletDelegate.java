/*
 * Exposes BeegistryUpdater.jBeegistryUpdate over HTTP for the bee service servlet. A POST body in
 * XML is unmarshalled into a JBeegistryUpdate, while a GET request builds one from its query
 * parameters. Both call the target and write the returned status as XML or JSON according to the
 * accepted media types, or answer 204 when the target returns null. The target field must be set
 * before any request, and only the path /jBeegistryUpdate is served; other paths get 404.
 */
package com.dalvaza.bee.services;

import com.dalvaza.bee.BeeServiceServlet;
import com.dalvaza.bee.BeeServiceServletDelegate;
import com.dalvaza.bee.Parameters2Object;
import com.dalvaza.xml.ExaXML;
import com.dalvaza.xml.JAXBHelper;

import exa.bee.BeegistryChangeStatus;
import exa.bee.JBeegistryUpdate;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Servlet wrapper for the java BeegistryUpdaterService class
 */
public class BeegistryUpdaterBeeServletDelegate implements BeeServiceServletDelegate {
   private static final Logger logger = Logger.getLogger("exa.debugging");
   /**
    * Public and not set here: whoever creates the delegate must assign it, or requests fail with
    * NullPointerException.
    */
   public BeegistryUpdater target;

   /* (non-Javadoc)
    * @see com.dalvaza.bee.BeeServiceServletDelegate#handleObjectPost(java.lang.String, java.lang.String[], javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   @Override public void handleObjectPost(String format, String[] accept, HttpServletRequest req, HttpServletResponse resp) throws Exception {
      // Unlike handleGET, there is no null check, so a request with no path info raises
      // NullPointerException.
      String method = req.getPathInfo();
      if (method.equals("/jBeegistryUpdate")) {
         JBeegistryUpdate in = null;
         // Only XML bodies are accepted; JSON or any other format raises IllegalArgumentException
         // before the target is called.
         if (format.equals("text/xml") || format.equals("application/xml")) {
            JAXBContext context =  JAXBHelper.getJAXBContext("exa.bee");
            Unmarshaller u = context.createUnmarshaller();
            XMLInputFactory xif = XMLInputFactory.newInstance();
            // DTD processing and external entities are turned off on the stream reader, so
            // unmarshalling does not fetch external content.
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader xsr = xif.createXMLStreamReader(req.getInputStream());
            // The result is cast to JAXBElement and its value to JBeegistryUpdate; a body of
            // another type fails with ClassCastException.
            JAXBElement<?> unmarshalled = (JAXBElement<?>) u.unmarshal(xsr);
            in = (JBeegistryUpdate) unmarshalled.getValue();
         } else {
            throw new IllegalArgumentException("Illegal input format " + format);
         }
         // The request is serialized to XML only when trace logging is on, which avoids that cost
         // otherwise.
         if (logger.isTraceEnabled()) {
            logger.trace("Request Entity:");
            logger.trace(ExaXML.writeToString(in, true));
         }
         BeegistryChangeStatus out = target.jBeegistryUpdate(in);
         if (out != null) {
            resp.setStatus(HttpServletResponse.SC_OK);
            List<String> mimes = Arrays.asList(accept);
            if (mimes.contains("text/xml") || mimes.contains("application/xml") || mimes.contains("*") || mimes.contains("*/*")) {
               if (logger.isTraceEnabled()) {
                  logger.trace("Response Entity:");
                  logger.trace(ExaXML.writeToString(out, true));
               }
               resp.setContentType("text/xml");
               JAXBContext context = JAXBHelper.getJAXBContext("exa.bee");
               Marshaller m = context.createMarshaller();
               // Wrapping the status in a JAXBElement named BeegistryChangeStatus in the
               // exa:exa.bee namespace gives the marshaller an explicit root element.
               m.marshal(
                  new JAXBElement<BeegistryChangeStatus>(new QName("exa:exa.bee", "BeegistryChangeStatus"), BeegistryChangeStatus.class, out), 
                  resp.getOutputStream()
               );
            } else if (mimes.contains("application/json")) {
               resp.setContentType("application/json");
               // JSON is written as UTF-8 and flushed explicitly; without the flush, output could
               // stay in the buffered writer.
               Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
               BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
               writer.flush();
               if (logger.isTraceEnabled()) {
                  logger.trace("Response Entity:");
                  logger.trace(ExaXML.writeToString(out, true));
               }
            } else {
               // By this point the target has already applied the update, so the change stays
               // applied even though no body is written.
               throw new IllegalArgumentException("Illegal output format " + mimes);
            }
         } else {
            // A null result from the target gets 204 with no body.
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
         }
      } else {
         resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Method not found: " + method);
      }
   }
   /* (non-Javadoc)
    * @see com.dalvaza.bee.BeeServiceServletDelegate#handleGET(java.lang.String[], javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   @Override public void handleGET(String[] accept, HttpServletRequest req, HttpServletResponse resp) throws Exception {
      String method = req.getPathInfo();
      if (method == null) {
         throw new IllegalArgumentException("NO METHOD");
      } else if (method.equals("/jBeegistryUpdate")) {
         // Parameters2Object maps the query parameters onto a JBeegistryUpdate; the rest mirrors
         // handleObjectPost.
         JBeegistryUpdate in = (JBeegistryUpdate) Parameters2Object.create(JBeegistryUpdate.class, req.getParameterMap());
         BeegistryChangeStatus out = target.jBeegistryUpdate(in);
         if (out != null) {
            resp.setStatus(HttpServletResponse.SC_OK);
            List<String> mimes = Arrays.asList(accept);
            if (mimes.contains("text/xml") || mimes.contains("application/xml") || mimes.contains("*") || mimes.contains("*/*")) {
               if (logger.isTraceEnabled()) {
                  logger.trace("Response Entity:");
                  logger.trace(ExaXML.writeToString(out, true));
               }
               resp.setContentType("text/xml");
               JAXBContext context = JAXBHelper.getJAXBContext("exa.bee");
               Marshaller m = context.createMarshaller();
               m.marshal(
                  new JAXBElement<BeegistryChangeStatus>(new QName("exa:exa.bee", "BeegistryChangeStatus"), BeegistryChangeStatus.class, out), 
                  resp.getOutputStream()
               );
            } else if (mimes.contains("application/json")) {
               resp.setContentType("application/json");
               Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
               BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
               writer.flush();
               if (logger.isTraceEnabled()) {
                  logger.trace("Response Entity:");
                  logger.trace(ExaXML.writeToString(out, true));
               }
            } else {
               throw new IllegalArgumentException("Illegal output format " + mimes);
            }
         } else {
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
         }
      } else {
         resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Method not found: " + method);
      }
   }
}
