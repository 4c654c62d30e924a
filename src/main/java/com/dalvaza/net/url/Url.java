package com.dalvaza.net.url;

/**
 * A URL as the network clients take it: "[scheme://]host[:port][/path]", where host may be an
 * IPv6 address in brackets. Without a port, the scheme's one (443 for https and ssl, else 80).
 */
public class Url {

  private final String url;
  private final String host;
  private final int port;

  public Url(String url) {
    this.url = url;
    int start = url.indexOf("://");
    // Without "://" the scheme is http. The scheme is compared in lowercase.
    String scheme = start < 0 ? "http" : url.substring(0, start).toLowerCase();
    start = start < 0 ? 0 : start + 3;
    int end = url.indexOf('/', start);
    String authority = url.substring(start, end < 0 ? url.length() : end);
    // Any user info before '@' is dropped. When there is no '@', indexOf gives -1 and +1 keeps the
    // whole string.
    authority = authority.substring(authority.indexOf('@') + 1);
    int colon = authority.lastIndexOf(':');
    // A colon counts as a port separator only when no ']' follows it. "[::1]:8080" gives host
    // "[::1]" and port 8080, while "[::1]" has no port. Brackets stay in host.
    if (colon >= 0 && authority.indexOf(']', colon) < 0) {
      host = authority.substring(0, colon);
      // A non-numeric port throws NumberFormatException.
      port = Integer.parseInt(authority.substring(colon + 1));
    } else {
      host = authority;
      port = scheme.equals("https") || scheme.equals("ssl") ? 443 : 80;
    }
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  @Override
  public String toString() {
    return url;
  }
}
