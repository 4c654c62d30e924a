/*
 * Health check that answers 503 "NOT ALIVE" when the configured notAlivePath file exists or the
 * process state is not started, and 200 otherwise. When no notAlivePath is configured, the process
 * state is not checked and the node reports alive.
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
public class DalvazaWebIsAliveServlet extends HttpServlet {
   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      String path = (String) Queen.getKey("notAlivePath", null);
      if (path != null) {
         File f = new File(path);
         if (f.exists() || !Queen.getProcessState().equals("started")) {
            resp.setStatus(503);
            resp.getOutputStream().print("NOT ALIVE");
            return;
         }
      }
      resp.setStatus(200);
      resp.getOutputStream().print("Node alive");
   }
}
