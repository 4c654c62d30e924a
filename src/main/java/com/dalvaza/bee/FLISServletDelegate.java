package com.dalvaza.bee;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Interface used by FLISServlet to provide success and fail results to callers. */
public interface FLISServletDelegate {
  /**
   * accepted holds the requested output formats in request order. The implementation writes the
   * whole response.
   */
  public void handleGET(String[] accepted, HttpServletRequest req, HttpServletResponse resp) throws Exception;

  public void handleFLEA(HttpServletRequest req, HttpServletResponse resp) throws Exception;

  /**
   * FLISServlet passes the media type "text/xml" as methodName.
   */
  public void handleObjectPost (String methodName, String[] accepted, HttpServletRequest req, HttpServletResponse resp) throws Exception;
}
