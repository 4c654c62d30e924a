/*
 * Resolves libpath URLs by handing each one to PathSearchURLConnection, which searches the
 * directories listed in the NGJARPATHES environment variable.
 */
package com.dalvaza.bee.protocols.libpath;

import com.dalvaza.bee.protocols.PathSearchURLConnection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Library path: url resolver, searching the NGJARPATHES environment variable.
 */
public class Handler extends URLStreamHandler {
   protected URLConnection openConnection(URL u) throws IOException {
      return new PathSearchURLConnection(u, System.getenv("NGJARPATHES"));
   }
}
