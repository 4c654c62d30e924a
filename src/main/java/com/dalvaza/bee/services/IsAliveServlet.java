/*
 * Health check whose state can be toggled over HTTP through a marker file at the configured
 * notAlivePath. /setDown creates the file and /setUp deletes it; any other path gets 200 only when
 * the process state is started and the file is absent, and 503 otherwise.
 */
package com.dalvaza.bee.services;

import com.dalvaza.bee.Queen;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class IsAliveServlet extends HttpServlet {
   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      String uri = req.getPathInfo();
      String path = (String) Queen.getKey("notAlivePath", null);
      // Unlike DalvazaWebIsAliveServlet, a missing setting fails every request, including setDown
      // and setUp.
      if (path == null) throw new IOException("notAlivePath must not be empty");
      File f = new File(path);
      if (uri != null && uri.equals("/setDown")) {
         resp.setStatus(200);
         resp.getOutputStream().print("Server set to NOT alive");
         f.createNewFile();
      } else if (uri != null && uri.equals("/setUp")) {
         resp.setStatus(200);
         resp.getOutputStream().print("Server set to alive");
         f.delete();
      } else if (Queen.getProcessState().equals("started") && !f.exists()) {
         resp.setStatus(200);
         resp.getOutputStream().print("Node alive");
      } else {
         resp.setStatus(503);
         resp.getOutputStream().print("Server NOT alive");
      }
   }
}
