package com.dalvaza.bee.protocols.resource;

import com.dalvaza.bee.protocols.PathSearchURLConnection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Resolves resources following the resource path given by the NGRESOURCEPATH environment variable.
 */
public class Handler extends URLStreamHandler {
   protected URLConnection openConnection(URL u) throws IOException {
      // The search path is read from NGRESOURCEPATH on every open; getenv yields null when it is
      // unset.
      return new PathSearchURLConnection(u, System.getenv("NGRESOURCEPATH"));
   }
}
