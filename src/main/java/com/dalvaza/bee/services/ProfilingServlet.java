/*
 * Controls a profiler over HTTP, with the path info picking the command. /Enable, /Disable and
 * /Clear act on NGProfiler, and /GetProfile prints the gathered profile in the format named by the
 * format parameter. POST is handled exactly as GET.
 */
package com.dalvaza.bee.services;

import com.dalvaza.util.NGProfiler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ProfilingServlet extends HttpServlet {
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String uri = req.getPathInfo();
    // Each branch checks for null first, so a request with no path info falls through to the 404
    // branch.
    if(uri != null && uri.equals("/Enable")) {
      // Commands that change the profiler write no body and keep the container's default status.
      NGProfiler.enable();
    } else if(uri != null && uri.equals("/Disable")) {
      NGProfiler.disable();
    } else if(uri != null && uri.equals("/Clear")) {
      NGProfiler.clear(false);
    } else if(uri != null && uri.equals("/GetProfile")) {
      // Calling equals on the literal keeps a missing format parameter from throwing, so it
      // reaches the error branch.
      if("stack".equals(req.getParameter("format"))) {
        resp.getOutputStream().print(NGProfiler.getStack(false));
      } else if("calltree".equals(req.getParameter("format"))) {
        resp.getOutputStream().print(NGProfiler.getCallTree(false));
      } else {
        // An unknown or missing format gets a 500 naming the value received, e.g. format=json ends
        // the message with got json and no parameter ends it with got null.
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid format. Expected stack or calltree, got " + req.getParameter("format"));
      }
    } else {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown profiling command");
    }
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    doGet(req, resp);
  }
}
