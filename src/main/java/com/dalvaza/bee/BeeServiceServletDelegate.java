/*
 * Contract that setService instantiates by name and doGet and doPost call for non-SOAP requests:
 * it handles GETs and object POSTs using the accepted content types.
 */
package com.dalvaza.bee;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface BeeServiceServletDelegate {
  void handleGET(String[] acceptedTypes, HttpServletRequest req, HttpServletResponse resp) throws Exception;
  void handleObjectPost(String contentType, String[] acceptedTypes, HttpServletRequest req, HttpServletResponse resp) throws Exception;
}
