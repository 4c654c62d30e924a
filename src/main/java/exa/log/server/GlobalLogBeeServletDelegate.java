/*
 * Routes HTTP requests to the GlobalLogInterface held in target, choosing the operation by
 * matching the request's path info against fixed names. POST requests read their input from an XML
 * body through JAXB, while GET requests build the same input types from request parameters.
 * Operations that return a value write it as XML or JSON depending on the accept list, send 204
 * when the value is null, and void operations always answer 204. Any other path gets a 404. Both
 * handlers repeat the same code for each operation, so changing how one operation behaves usually
 * means editing it in both places.
 */
package exa.log.server;

import com.dalvaza.bee.BeeServiceServlet;
import com.dalvaza.bee.BeeServiceServletDelegate;

import exa.bee.LongValue;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class GlobalLogBeeServletDelegate implements BeeServiceServletDelegate {
  /**
   * Every request and response trace goes to the shared "exa.debugging" category rather than one
   * named after this class, so enabling trace there dumps whole entities, pretty-printed.
   */
  private static final Logger logger = Logger.getLogger("exa.debugging");
  /**
   * Must be assigned before the first request, because every recognised path calls it directly
   * with no null check.
   */
  public GlobalLogInterface target;

  // Request bodies are parsed without DTDs or external entities.
  private static XMLStreamReader createSafeReader(InputStream input) throws XMLStreamException {
    // A fresh factory is built for each call, so the two properties set below affect only readers
    // created here.
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    // The caller hands this reader, not the raw input stream, to the JAXB unmarshaller, so the
    // restrictions above govern how the body is parsed.
    return factory.createXMLStreamReader(input);
  }
  
  /**
   * Handles POST by testing the path against each operation in turn and returning as soon as one
   * matches; the format argument is checked only by operations that read a body.
   */
  @Override
  public void handleObjectPost(String format, String accept[], HttpServletRequest req, HttpServletResponse resp) throws Exception {
    // Paths are compared with exact, case-sensitive equals, so "/addGlobalLogEntry/" or
    // "/AddGlobalLogEntry" falls through to the 404 at the end.
    String m = req.getPathInfo();
    if (m.equals("/addGlobalLogEntry")) {
      AddGlobalLogEntry in = null;
      // Only the two XML media types are accepted, so a JSON body is rejected here with
      // IllegalArgumentException before target is ever called.
      if (format.equals("text/xml") || format.equals("application/xml")) {
        javax.xml.bind.JAXBContext context = com.dalvaza.xml.JAXBHelper.getJAXBContext("exa.log.server");
        // unmarshal yields a JAXBElement wrapper whose getValue is the typed request. A body whose
        // root maps to a different type fails one of the casts instead of reaching target.
        javax.xml.bind.Unmarshaller u = context.createUnmarshaller();
        in = (AddGlobalLogEntry) ((javax.xml.bind.JAXBElement)u.unmarshal(createSafeReader(req.getInputStream()))).getValue();
        // The guard skips serialising the entity to a string when trace is off.
        if (logger.isTraceEnabled()) {
          logger.trace("Request Entity:");
          logger.trace(com.dalvaza.xml.ExaXML.writeToString(in, true));
        }
      } else {
        throw new IllegalArgumentException("Illegal input format " + format);
      }
      // Reached only after parsing succeeded; the operation returns nothing, so the reply is 204
      // with no body.
      target.addGlobalLogEntry(in);
      resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
      return;
    }
    if (m.equals("/getGlobalLogs")) {
      GetGlobalLogs in = null;
      if (format.equals("text/xml") || format.equals("application/xml")) {
        javax.xml.bind.JAXBContext context = com.dalvaza.xml.JAXBHelper.getJAXBContext("exa.log.server");
        javax.xml.bind.Unmarshaller u = context.createUnmarshaller();
        in = (GetGlobalLogs) ((javax.xml.bind.JAXBElement)u.unmarshal(createSafeReader(req.getInputStream()))).getValue();
        if (logger.isTraceEnabled()) {
          logger.trace("Request Entity:");
          logger.trace(com.dalvaza.xml.ExaXML.writeToString(in, true));
        }
      } else {
        throw new IllegalArgumentException("Illegal input format " + format);
      }
      GlobalLogEntryList out = target.getGlobalLogs(in);
      // A null result becomes 204 rather than a 200 with an empty body.
      if (out != null) {
        resp.setStatus(HttpServletResponse.SC_OK);
        List<String> mimes = Arrays.asList(accept);
        if (mimes.contains("text/xml") || mimes.contains("application/xml") || mimes.contains("*") || mimes.contains("*/*")) {
          if (logger.isTraceEnabled()) {
            logger.trace("Response Entity:");
            logger.trace(com.dalvaza.xml.ExaXML.writeToString(out, true));
          }
          // The content type is set before anything is written to the output stream.
          resp.setContentType("text/xml");
          javax.xml.bind.JAXBContext context = com.dalvaza.xml.JAXBHelper.getJAXBContext("exa.log.server");
          javax.xml.bind.Marshaller m2 = context.createMarshaller();
          // The root element name is supplied explicitly as a QName in the "exa:exa.log.server"
          // namespace, and the list is wrapped in a JAXBElement to carry it.
          m2.marshal(new javax.xml.bind.JAXBElement(new QName("exa:exa.log.server", "GlobalLogEntryList"), GlobalLogEntryList.class, out), resp.getOutputStream());
        } else if (mimes.contains("application/json")) {
          resp.setContentType("application/json");
          // UTF-8 is fixed here and is not added to the content type header.
          Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
          BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
          // Without this flush, buffered JSON could stay in the BufferedWriter; the writer itself
          // is not closed here.
          writer.flush();
          // In the JSON branch the trace is logged after the body is sent, while the XML branch
          // logs it before marshalling.
          if (logger.isTraceEnabled()) {
            logger.trace("Response Entity:");
            logger.trace(com.dalvaza.xml.ExaXML.writeToString(out, true));
          }
        } else {
          // Reached when no listed type matches, for example when accept holds only "text/html".
          throw new IllegalArgumentException("Illegal output format " + mimes);
        }
      } else {
        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
      }
      return;
    }
    // This operation takes no input, so format is never checked and any request body is ignored.
    if (m.equals("/getLastLogs")) {
      GlobalLogEntryList out = target.getLastLogs();
      if (out != null) {
        resp.setStatus(HttpServletResponse.SC_OK);
        List<String> mimes = Arrays.asList(accept);
        if (mimes.contains("text/xml") || mimes.contains("application/xml") || mimes.contains("*") || mimes.contains("*/*")) {
          if (logger.isTraceEnabled()) {
            logger.trace("Response Entity:");
            logger.trace(com.dalvaza.xml.ExaXML.writeToString(out, true));
          }
          resp.setContentType("text/xml");
          javax.xml.bind.JAXBContext context = com.dalvaza.xml.JAXBHelper.getJAXBContext("exa.log.server");
          javax.xml.bind.Marshaller m2 = context.createMarshaller();
          m2.marshal(new javax.xml.bind.JAXBElement(new QName("exa:exa.log.server", "GlobalLogEntryList"), GlobalLogEntryList.class, out), resp.getOutputStream());
        } else if (mimes.contains("application/json")) {
          resp.setContentType("application/json");
          Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
          BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
          writer.flush();
          if (logger.isTraceEnabled()) {
            logger.trace("Response Entity:");
            logger.trace(com.dalvaza.xml.ExaXML.writeToString(out, true));
          }
        } else {
          throw new IllegalArgumentException("Illegal output format " + mimes);
        }
      } else {
        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
      }
      return;
    }
    // Neither clear nor flush reads input or returns a value, so both reply 204 whatever the body
    // or format.
    if (m.equals("/clearGlobalLogEntryStore")) {
      target.clearGlobalLogEntryStore();
      resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
      return;
    }
    if (m.equals("/flushGlobalLogEntryStore")) {
      target.flushGlobalLogEntryStore();
      resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
      return;
    }
    // The count comes back as a LongValue from the exa.bee package rather than one of this
    // package's types.
    if (m.equals("/countGlobalLogEntries")) {
      LongValue out = target.countGlobalLogEntries();
      if (out != null) {
        resp.setStatus(HttpServletResponse.SC_OK);
        List<String> mimes = Arrays.asList(accept);
        if (mimes.contains("text/xml") || mimes.contains("application/xml") || mimes.contains("*") || mimes.contains("*/*")) {
          if (logger.isTraceEnabled()) {
            logger.trace("Response Entity:");
            logger.trace(com.dalvaza.xml.ExaXML.writeToString(out, true));
          }
          resp.setContentType("text/xml");
          // The JAXB context and the QName namespace switch to exa.bee here, because LongValue
          // belongs to that package, not to exa.log.server.
          javax.xml.bind.JAXBContext context = com.dalvaza.xml.JAXBHelper.getJAXBContext("exa.bee");
          javax.xml.bind.Marshaller m2 = context.createMarshaller();
          m2.marshal(new javax.xml.bind.JAXBElement(new QName("exa:exa.bee", "LongValue"), LongValue.class, out), resp.getOutputStream());
        } else if (mimes.contains("application/json")) {
          resp.setContentType("application/json");
          Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
          BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
          writer.flush();
          if (logger.isTraceEnabled()) {
            logger.trace("Response Entity:");
            logger.trace(com.dalvaza.xml.ExaXML.writeToString(out, true));
          }
        } else {
          throw new IllegalArgumentException("Illegal output format " + mimes);
        }
      } else {
        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
      }
      return;
    }
    // Any unmatched path ends here with a 404 whose message echoes the requested path.
    resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Method not found: " + m);
  }
  /**
   * Mirrors handleObjectPost, but builds input from request parameters, so every operation,
   * including add, clear and flush, can also be triggered by GET.
   */
  @Override
  public void handleGET(String accept[], HttpServletRequest req, HttpServletResponse resp) throws Exception {
    String m = req.getPathInfo();
    // A request to the servlet root has null path info and is rejected here before any comparison
    // is made.
    if (m == null) throw new IllegalArgumentException("NO METHOD");
    if (m.equals("/addGlobalLogEntry")) {
      // The whole parameter map is handed to Parameters2Object, which builds the request object;
      // no format check applies on this path.
      AddGlobalLogEntry in = (AddGlobalLogEntry) com.dalvaza.bee.Parameters2Object.create(AddGlobalLogEntry.class,
          req.getParameterMap());
      // As with POST, the entry is added and 204 is returned with no body.
      target.addGlobalLogEntry(in);
      resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
      return;
    }
    if (m.equals("/getGlobalLogs")) {
      GetGlobalLogs in = (GetGlobalLogs) com.dalvaza.bee.Parameters2Object.create(GetGlobalLogs.class,
          req.getParameterMap());
      GlobalLogEntryList out = target.getGlobalLogs(in);
      if (out != null) {
        resp.setStatus(HttpServletResponse.SC_OK);
        List<String> mimes = Arrays.asList(accept);
        if (mimes.contains("text/xml") || mimes.contains("application/xml") || mimes.contains("*") || mimes.contains("*/*")) {
          if (logger.isTraceEnabled()) {
            logger.trace("Response Entity:");
            logger.trace(com.dalvaza.xml.ExaXML.writeToString(out, true));
          }
          resp.setContentType("text/xml");
          javax.xml.bind.JAXBContext context = com.dalvaza.xml.JAXBHelper.getJAXBContext("exa.log.server");
          javax.xml.bind.Marshaller m2 = context.createMarshaller();
          m2.marshal(new javax.xml.bind.JAXBElement(new QName("exa:exa.log.server", "GlobalLogEntryList"), GlobalLogEntryList.class, out), resp.getOutputStream());
        } else if (mimes.contains("application/json")) {
          resp.setContentType("application/json");
          Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
          BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
          writer.flush();
          if (logger.isTraceEnabled()) {
            logger.trace("Response Entity:");
            logger.trace(com.dalvaza.xml.ExaXML.writeToString(out, true));
          }
        } else {
          throw new IllegalArgumentException("Illegal output format " + mimes);
        }
      } else {
        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
      }
      return;
    }
    if (m.equals("/getLastLogs")) {
      GlobalLogEntryList out = target.getLastLogs();
      if (out != null) {
        resp.setStatus(HttpServletResponse.SC_OK);
        List<String> mimes = Arrays.asList(accept);
        if (mimes.contains("text/xml") || mimes.contains("application/xml") || mimes.contains("*") || mimes.contains("*/*")) {
          if (logger.isTraceEnabled()) {
            logger.trace("Response Entity:");
            logger.trace(com.dalvaza.xml.ExaXML.writeToString(out, true));
          }
          resp.setContentType("text/xml");
          javax.xml.bind.JAXBContext context = com.dalvaza.xml.JAXBHelper.getJAXBContext("exa.log.server");
          javax.xml.bind.Marshaller m2 = context.createMarshaller();
          m2.marshal(new javax.xml.bind.JAXBElement(new QName("exa:exa.log.server", "GlobalLogEntryList"), GlobalLogEntryList.class, out), resp.getOutputStream());
        } else if (mimes.contains("application/json")) {
          resp.setContentType("application/json");
          Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
          BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
          writer.flush();
          if (logger.isTraceEnabled()) {
            logger.trace("Response Entity:");
            logger.trace(com.dalvaza.xml.ExaXML.writeToString(out, true));
          }
        } else {
          throw new IllegalArgumentException("Illegal output format " + mimes);
        }
      } else {
        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
      }
      return;
    }
    // Clearing through GET has the same effect as through POST.
    if (m.equals("/clearGlobalLogEntryStore")) {
      target.clearGlobalLogEntryStore();
      resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
      return;
    }
    if (m.equals("/flushGlobalLogEntryStore")) {
      target.flushGlobalLogEntryStore();
      resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
      return;
    }
    if (m.equals("/countGlobalLogEntries")) {
      LongValue out = target.countGlobalLogEntries();
      if (out != null) {
        resp.setStatus(HttpServletResponse.SC_OK);
        List<String> mimes = Arrays.asList(accept);
        if (mimes.contains("text/xml") || mimes.contains("application/xml") || mimes.contains("*") || mimes.contains("*/*")) {
          if (logger.isTraceEnabled()) {
            logger.trace("Response Entity:");
            logger.trace(com.dalvaza.xml.ExaXML.writeToString(out, true));
          }
          resp.setContentType("text/xml");
          // LongValue again needs the exa.bee context and namespace rather than exa.log.server.
          javax.xml.bind.JAXBContext context = com.dalvaza.xml.JAXBHelper.getJAXBContext("exa.bee");
          javax.xml.bind.Marshaller m2 = context.createMarshaller();
          m2.marshal(new javax.xml.bind.JAXBElement(new QName("exa:exa.bee", "LongValue"), LongValue.class, out), resp.getOutputStream());
        } else if (mimes.contains("application/json")) {
          resp.setContentType("application/json");
          Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
          BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
          writer.flush();
          if (logger.isTraceEnabled()) {
            logger.trace("Response Entity:");
            logger.trace(com.dalvaza.xml.ExaXML.writeToString(out, true));
          }
        } else {
          throw new IllegalArgumentException("Illegal output format " + mimes);
        }
      } else {
        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
      }
      return;
    }
    // Unknown GET paths get the same 404 as unknown POST paths.
    resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Method not found: " + m);
  }
}
