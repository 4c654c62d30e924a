/*
 * Serves FLIS calls over HTTP, picking a delegate handler from the request method and content
 * type. GET and form posts go to handleGET with a list of accepted output types, flea posts go to
 * handleFLEA, and XML posts go to handleObjectPost. When a handler fails, its exception is logged
 * and written back as a 500 text/xml body, which the client side turns into a RemoteException. A
 * client that closed the connection is only logged. An OutOfMemoryError during handling is passed
 * to RuntimeUtils.abortOnOOM.
 */
package com.dalvaza.bee;

import com.dalvaza.util.CleanStackLogger;
import com.dalvaza.util.ExceptionUtils;
import com.dalvaza.util.RuntimeUtils;
import com.dalvaza.util.TypedExceptionUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.io.EofException;

/** Streams from/to FLISServiceClients. */
public class FLISServlet extends HttpServlet {
  /**
   * Must be set through setDelegate before requests arrive, since every handler call goes through
   * it.
   */
  protected FLISServletDelegate delegate;

  public FLISServlet() {}

  public void setDelegate(FLISServletDelegate delegate) {
    this.delegate = delegate;
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    try {
      // the "output" parameter takes precedence over the Accept header
      String accept = (req.getHeader("Accept") == null ? "text/xml" : req.getHeader("Accept"));
      // Accept is split on commas and semicolons with any spaces around them, so "text/xml,
      // application/json;q=0.5" yields text/xml, application/json and q=0.5; an output parameter
      // replaces the whole list.
      String [] accepted = req.getParameter("output") != null ?
          new String [] {req.getParameter("output")}: accept.split(" *[,;] *");
      try {
        delegate.handleGET (accepted, req, resp);
      } catch (EofException e) {
        logger.error("Exception on FLIS GET remote call "+getQuery(req)+" : Connection closed by the client: "+e.getMessage());
      } catch (Exception e) {
        logger.error("Exception on FLIS GET remote call "+failDetails(req, e));
        serializeException(resp,e);
      }
    } catch (OutOfMemoryError e) {
      RuntimeUtils.abortOnOOM(e);
    }
  }

  /**
   * Any content type other than the three handled ones throws IllegalArgumentException out of
   * doPost. That throw sits outside the handlers' try blocks, so it is not serialized as an error
   * reply.
   */
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    try {
      String messageType = mediaType(req);

      // A request with no Content-Type is treated as a flea message.
      if(messageType == null || messageType.equals ("application/x-dalvaza-flea")) {
        try {
          delegate.handleFLEA(req, resp);
        } catch (EofException e) {
          logger.error("Exception on FLIS remote call: "+getQuery(req)+" : Connection closed by the client: "+e.getMessage());
        } catch (Exception e) {
          logger.error("Exception on FLIS remote call "+failDetails(req, e));
          serializeException(resp,e);
        }
      }

      else if(messageType.equals("text/xml")) {
        String accept = (req.getHeader("Accept") == null ? "text/xml" : req.getHeader("Accept"));
        String[] accepted = accept.split(" *[,;] *");
        try {
          // The media type is passed as the first argument.
          delegate.handleObjectPost ("text/xml", accepted, req, resp);
        } catch (EofException e) {
          logger.error("Exception on FLIS remote call: "+getQuery(req)+" : Connection closed by the client: "+e.getMessage());
        } catch (Exception e) {
          logger.error("Exception on FLIS XML remote call "+failDetails(req, e));
          serializeException(resp, e);
        }
      }

      else if(req.getContentType().toLowerCase().contains ("x-www-form-urlencoded")) {
        String accept = (req.getHeader("Accept") == null ? "text/xml" : req.getHeader("Accept"));
        String[] accepted = (req.getParameter("output") != null ?
            new String[] {req.getParameter("output")} : accept.split(" *[,;] *"));
        try {
          delegate.handleGET(accepted, req, resp);
        } catch (EofException e) {
          logger.error("Exception on FLIS remote call "+getQuery(req)+" : Connection closed by the client: "+e.getMessage());
        } catch (Exception e) {
          logger.error("Exception on FLIS url-encoded remote call "+failDetails(req, e));
          serializeException(resp,e);
        }
      }

      else
        throw new IllegalArgumentException("Invalid request on FLIS delegate");

    } catch (OutOfMemoryError e) {
      RuntimeUtils.abortOnOOM(e);
    }
  }

  /** The media type of the request's Content-Type without its parameters (charset, ...), or null. */
  protected static String mediaType(HttpServletRequest req) {
    // Drops parameters and spaces, so "text/xml; charset=UTF-8" gives "text/xml".
    return req.getContentType() == null ? null : req.getContentType().split(";")[0].trim();
  }

  private static String getQuery(HttpServletRequest r) {
    // Context path, a slash, then path info, with absent parts as empty strings; used only to
    // label log lines.
    return (r.getContextPath()==null ? "":r.getContextPath()) + "/" + (r.getPathInfo()==null?"":r.getPathInfo());
  }

  private static String failDetails(HttpServletRequest r, Throwable e) {
    return "(" + getQuery(r) +"): "+ExceptionUtils.filteredStackTrace(e);
  }

  protected static void serializeException(HttpServletResponse resp,Throwable t) throws IOException {
    // Status and content type are set before the body is written, because headers cannot change
    // once output has started.
    resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    resp.setContentType("text/xml");
    TypedExceptionUtils.serialize(resp.getOutputStream(),t);
  }
  private static Logger logger = CleanStackLogger.getLogger("flis");
}
