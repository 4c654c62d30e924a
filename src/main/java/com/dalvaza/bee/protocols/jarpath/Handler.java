package com.dalvaza.bee.protocols.jarpath;

import com.dalvaza.bee.protocols.PathSearchURLConnection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL handler for jarpath: urls.
 * Jarpath: urls map to files in a path specified by the NGJARPATHES environment variable.
 */
public class Handler extends URLStreamHandler {
   protected URLConnection openConnection(URL u) throws IOException {
      // The search path is read from NGJARPATHES on every open; getenv yields null when the
      // variable is unset.
      return new PathSearchURLConnection(u, System.getenv("NGJARPATHES"));
   }
}
