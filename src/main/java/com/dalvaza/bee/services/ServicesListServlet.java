/*
 * Renders an HTML page of debugging links for each process in the directory extract. Each row
 * shows host, install and process, plus links aimed at that host's default server. generate
 * rebuilds the page on each GET and stores it in productInfo, then doGet writes it as UTF-8 HTML,
 * so generate must run before the write. Hosts and processes are sorted by name through Sorter
 * before rows are built.
 */
package com.dalvaza.bee.services;

import com.dalvaza.bee.Directory;

import exa.bee.BeeHost;
import exa.bee.BeeProcess;
import exa.bee.BeeServer;
import exa.bee.BeeService;
import exa.bee.Product;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServicesListServlet extends HttpServlet {
  /**
   * Holds the last generated page; it lives on the servlet instance, so each GET replaces it.
   */
  String productInfo;

  /**
   * Orders objects of the same kind by name, ignoring case; objects of different kinds, or of
   * unlisted types, compare as equal.
   */
  private static class Sorter implements java.util.Comparator<Object> {
    public int compare(Object arg0, Object arg1) {
      if(arg0 instanceof BeeHost && arg1 instanceof BeeHost) {
        return ((BeeHost)arg0).name.compareToIgnoreCase(((BeeHost)arg1).name);
      } else if(arg0 instanceof BeeProcess && arg1 instanceof BeeProcess) {
        return ((BeeProcess)arg0).name.compareToIgnoreCase(((BeeProcess)arg1).name);
      } else if(arg0 instanceof BeeServer && arg1 instanceof BeeServer) {
        return ((BeeServer)arg0).name.compareToIgnoreCase(((BeeServer)arg1).name);
      } else if(arg0 instanceof BeeService && arg1 instanceof BeeService) {
        // One leading slash is dropped before comparing, so /java against exascript compares java
        // with exascript and exascript sorts first.
        String serviceName0 = ((BeeService)arg0).name.startsWith("/") ? ((BeeService)arg0).name.substring(1) : ((BeeService)arg0).name;
        String serviceName1 = ((BeeService)arg1).name.startsWith("/") ? ((BeeService)arg1).name.substring(1) : ((BeeService)arg1).name;
        return serviceName0.compareToIgnoreCase(serviceName1);
      } else {
        return 0;
      }
    }
  }

  private void generate() {
    // Collections.sort reorders the lists held by these objects rather than copies.
    java.util.List<Product> products = Directory.getExtract().getProduct();
    java.util.Comparator<Object> sorter = new Sorter();
    StringBuilder sb = new StringBuilder("<html><head><title>Services</title></head><body>");
    sb.append("<h2>Debugging services</h2>");
    sb.append("<table border='1'>");
    sb.append("<tr><th>Host</th><th>Install</th><th>Process</th><th>Services</th></tr>");
    for(Product product : products) {
      java.util.Collections.sort(product.beeHost, sorter);
      for(BeeHost h : product.beeHost) {
        java.util.Collections.sort(h.beeProcess, sorter);
        for(BeeProcess p : h.beeProcess) {
          // Servers and services are not sorted, so they appear in the order the extract lists
          // them.
          for(BeeServer server : p.beeServer) {
            if(!server.name.equals("default")) { // Only display default server
              continue;
            }
            String url;
            try {
              url = new URL("http", h.name, server.port, "").toExternalForm();
            } catch(MalformedURLException e) {
              url = "#";
            }
            sb.append("<tr><td>").append(h.name).append("</td><td>")
            .append(h.install)
            .append("</td><td>").append(p.name)
            .append("</td><td>");
            for(BeeService service : server.beeService) {
              // One leading slash is removed before matching, so /java and java both get the Java
              // links; services other than java and exascript add no links.
              String serviceName = service.name.startsWith("/") ? service.name.substring(1) : service.name;
              if(serviceName.equals("java")) {
                sb.append(String.format("[<a href=\"%s\">Java stacks</a>] [<a href=\"%s\">Native stacks</a>]<br />",
                    url + "/java/GetStacks",
                    url + "/java/GetNativeStacks"));
                sb.append(String.format("[<a href=\"%s\">Java heap</a>] [<a href=\"%s\">Debug malloc</a>]<br />",
                    url + "/java/DumpHeap",
                    url + "/java/DebugMalloc"));
                sb.append(String.format("[<a href=\"%s\">Stop</a>] [<a href=\"%s\">Debug malloc diff</a>]<br />",
                    url + "/java/StopRuntime",
                    url + "/java/DebugMallocDiff"));
                sb.append(String.format("[<a href=\"%s\">Java deadlocks</a>]<br />",
                    url + "/java/GetDeadlocks"));
                // Processes whose name starts with searchserver also get a link relative to this
                // page, e.g. searchserver1 yields
                // ../run?name=searchserver1/search-reporting/search.csv.
                if(p.name.startsWith("searchserver")) {
                  sb.append(String.format("[<a href=\"%s\">Last search.csv</a>]<br />",
                      "../run?name=" + p.name + "/search-reporting/search.csv"));
                }
              } else if(serviceName.equals("exascript")) {
                sb.append(String.format("[<a href=\"%s\">Exa stacks</a>] [<a href=\"%s\">Native stacks</a> (Dangerous)]<br />",
                    url + "/exascript/GetStacks",
                    url + "/exascript/GetNativeStacks"));
                sb.append(String.format("[<a href=\"%s\">Run GC</a>] [<a href=\"%s\">Debug malloc</a>]<br />",
                    url + "/exascript/RunGC",
                    url + "/exascript/DebugMalloc"));
                sb.append(String.format("[<a href=\"%s\">Stop</a>] [<a href=\"%s\">Debug malloc diff</a>]<br />",
                    url + "/exascript/StopRuntime",
                    url + "/exascript/DebugMallocDiff"));
                sb.append(String.format("[<a href=\"%s\">Print alloc</a>] [<a href=\"%s\">No print allocs</a>]<br />",
                    url + "/exascript/PrintAllocs?level=2",
                    url + "/exascript/PrintAllocs?level=0"));
                sb.append(String.format("[<a href=\"%s\">Verbose GC</a>] [<a href=\"%s\">Not verbose GC</a>]<br />",
                    url + "/exascript/SetGCLevel?level=2",
                    url + "/exascript/SetGCLevel?level=0"));
              }
            }
            // Every default-server row gets the debug interface link, whatever services it runs.
            sb.append(String.format("[<a href=\"%s\">Debug Interface</a>]<br />",
                url + "/debugInterface.html"));
            sb.append("</td></tr>");
          }
        }
      }
    }
    sb.append("</table>");
    sb.append("</body></html>");
    productInfo = sb.toString();
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    generate();
    // Encoding is set before getWriter, since the writer's charset is fixed when it is obtained.
    resp.setCharacterEncoding("UTF-8");
    resp.setContentType("text/html");
    java.io.Writer w = resp.getWriter();
    w.write(productInfo);
  }
}
