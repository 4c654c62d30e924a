/*
 * Routes HTTP calls for the log service to a Log4EService instance by the request's path info,
 * such as /rotateLog. POST requests must carry an XML body, which JAXB parses with DTDs turned off
 * and which is then unwrapped from its JAXBElement. GET requests build the same input objects from
 * query parameters through Parameters2Object. Each of the five operations calls the matching
 * method on target and answers 204, and any other path gets a 404. The target field must be set
 * before requests arrive, since both handlers call it directly.
 */
package com.dalvaza.bee.services;

import com.dalvaza.bee.BeeServiceServletDelegate;
import com.dalvaza.bee.Parameters2Object;
import com.dalvaza.xml.ExaXML;
import com.dalvaza.xml.JAXBHelper;

import exa.bee.PurgeLog;
import exa.bee.RotateLog;
import exa.bee.RotateLogIfSize;
import exa.bee.SetLogLevel;
import exa.bee.SetLoggerLogLevel;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

public class Log4EServiceBeeServletDelegate implements BeeServiceServletDelegate {
  /**
   * Trace output of request bodies goes to the exa.debugging logger rather than a per-class
   * logger.
   */
  private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("exa.debugging");
  /**
   * Public and never assigned in this class; whoever creates the delegate sets the service
   * instance, and while it is null every known path fails with NullPointerException.
   */
  public Log4EService target;

  // Parses the request body with DTDs and external entities disabled.
  private static Object unmarshalSafely(Unmarshaller u, InputStream in) throws Exception {
    // A new factory is made per call, so the two properties apply only to this parse: DOCTYPE
    // declarations are not processed and external entity content is not pulled in.
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    return u.unmarshal(factory.createXMLStreamReader(in));
  }

  public void handleObjectPost(String format, String[] accept, HttpServletRequest req, HttpServletResponse resp) throws java.lang.Exception {
    // Path info starts with a slash, so /purgeLog selects purgeLog; a null path info throws
    // NullPointerException at the first equals.
    String method = req.getPathInfo();
    if(method.equals("/purgeLog")) {
      PurgeLog in = null;
      // Only the two XML media types are accepted; any other format is rejected with
      // IllegalArgumentException before the body is read.
      if(format.equals("text/xml") || format.equals("application/xml")) {
        // The context covers package exa.bee, which holds each of the five request types imported
        // here.
        JAXBContext context = JAXBHelper.getJAXBContext("exa.bee");
        // The unmarshalled root comes back as a JAXBElement wrapper, so the next step casts it and
        // takes getValue; a body whose root maps to a different type fails with
        // ClassCastException.
        Unmarshaller u = context.createUnmarshaller();
        in = (PurgeLog) ((JAXBElement<?>) unmarshalSafely(u, req.getInputStream())).getValue();
      } else {
        throw new IllegalArgumentException("Illegal input format " + format);
      }
      // The request is written back out as XML only when trace is on, so the extra serialization
      // costs nothing otherwise.
      if(logger.isTraceEnabled()) {
        logger.trace("Request Entity:");
        logger.trace(ExaXML.writeToString(in, true));
      }
      target.purgeLog(in);
      // 204 No Content, since purgeLog returns nothing; every other known path below answers the
      // same way.
      resp.setStatus(204);
    } else if(method.equals("/rotateLog")) {
      RotateLog in = null;
      if(format.equals("text/xml") || format.equals("application/xml")) {
        JAXBContext context = JAXBHelper.getJAXBContext("exa.bee");
        Unmarshaller u = context.createUnmarshaller();
        in = (RotateLog) ((JAXBElement<?>) unmarshalSafely(u, req.getInputStream())).getValue();
      } else {
        throw new IllegalArgumentException("Illegal input format " + format);
      }
      if(logger.isTraceEnabled()) {
        logger.trace("Request Entity:");
        logger.trace(ExaXML.writeToString(in, true));
      }
      target.rotateLog(in);
      resp.setStatus(204);
    } else if(method.equals("/rotateLogIfSize")) {
      RotateLogIfSize in = null;
      if(format.equals("text/xml") || format.equals("application/xml")) {
        JAXBContext context = JAXBHelper.getJAXBContext("exa.bee");
        Unmarshaller u = context.createUnmarshaller();
        in = (RotateLogIfSize) ((JAXBElement<?>) unmarshalSafely(u, req.getInputStream())).getValue();
      } else {
        throw new IllegalArgumentException("Illegal input format " + format);
      }
      if(logger.isTraceEnabled()) {
        logger.trace("Request Entity:");
        logger.trace(ExaXML.writeToString(in, true));
      }
      target.rotateLogIfSize(in);
      resp.setStatus(204);
    } else if(method.equals("/setLogLevel")) {
      SetLogLevel in = null;
      if(format.equals("text/xml") || format.equals("application/xml")) {
        JAXBContext context = JAXBHelper.getJAXBContext("exa.bee");
        Unmarshaller u = context.createUnmarshaller();
        in = (SetLogLevel) ((JAXBElement<?>) unmarshalSafely(u, req.getInputStream())).getValue();
      } else {
        throw new IllegalArgumentException("Illegal input format " + format);
      }
      if(logger.isTraceEnabled()) {
        logger.trace("Request Entity:");
        logger.trace(ExaXML.writeToString(in, true));
      }
      target.setLogLevel(in);
      resp.setStatus(204);
    } else if(method.equals("/setLoggerLogLevel")) {
      SetLoggerLogLevel in = null;
      if(format.equals("text/xml") || format.equals("application/xml")) {
        JAXBContext context = JAXBHelper.getJAXBContext("exa.bee");
        Unmarshaller u = context.createUnmarshaller();
        in = (SetLoggerLogLevel) ((JAXBElement<?>) unmarshalSafely(u, req.getInputStream())).getValue();
      } else {
        throw new IllegalArgumentException("Illegal input format " + format);
      }
      if(logger.isTraceEnabled()) {
        logger.trace("Request Entity:");
        logger.trace(ExaXML.writeToString(in, true));
      }
      target.setLoggerLogLevel(in);
      resp.setStatus(204);
    } else {
      // Unknown paths get a 404 naming the path instead of an exception.
      resp.sendError(404, "Method not found: " + method);
    }
  }

  public void handleGET(String[] accept, HttpServletRequest req, HttpServletResponse resp) throws java.lang.Exception {
    String method = req.getPathInfo();
    // A GET with no path info names no operation, so it is rejected before any branch is tried.
    if(method == null) {
      throw new IllegalArgumentException("NO METHOD");
    }
    if(method.equals("/purgeLog")) {
      // Parameters2Object fills a PurgeLog from the query parameters; the GET branches skip the
      // XML parse and trace logging used for POST.
      PurgeLog in = (PurgeLog) Parameters2Object.create(PurgeLog.class, req.getParameterMap());
      target.purgeLog(in);
      resp.setStatus(204);
    } else if(method.equals("/rotateLog")) {
      RotateLog in = (RotateLog) Parameters2Object.create(RotateLog.class, req.getParameterMap());
      target.rotateLog(in);
      resp.setStatus(204);
    } else if(method.equals("/rotateLogIfSize")) {
      RotateLogIfSize in = (RotateLogIfSize) Parameters2Object.create(RotateLogIfSize.class, req.getParameterMap());
      target.rotateLogIfSize(in);
      resp.setStatus(204);
    } else if(method.equals("/setLogLevel")) {
      SetLogLevel in = (SetLogLevel) Parameters2Object.create(SetLogLevel.class, req.getParameterMap());
      target.setLogLevel(in);
      resp.setStatus(204);
    } else if(method.equals("/setLoggerLogLevel")) {
      SetLoggerLogLevel in = (SetLoggerLogLevel) Parameters2Object.create(SetLoggerLogLevel.class, req.getParameterMap());
      target.setLoggerLogLevel(in);
      resp.setStatus(204);
    } else {
      resp.sendError(404, "Method not found: " + method);
    }
  }
}
