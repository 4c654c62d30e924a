package com.dalvaza.bee;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class BeeUtils {

  /** Returns a textual network address endpoint corresponding to the local endpoint on which the daemon
   * should be bound: either an IPv4 address:
   * <ul>
   *   <li>x.x.x.x</li>
   * </ul>
   * or a bracketed IPv6 address:
   * <ul>
   *   <li>[x:x:x:x:x:x:x]</li>
   * </ul>
   * Unresolvable input is returned unchanged.
   */
  public static String getBindHost(String input) {
    if(input==null)
      input="0.0.0.0";
    try {
      // Host names are resolved here. Only unresolvable input comes back unchanged.
      InetAddress addr=InetAddress.getByName(input);
      if(addr instanceof Inet4Address)
        return addr.getHostAddress();
      // Brackets let the result be followed by a port. For example, "::1" becomes
      // "[0:0:0:0:0:0:0:1]".
      if(addr instanceof Inet6Address)
        return "["+addr.getHostAddress()+"]";
      // The only supported families are IPv4 and IPv6.
      throw new RuntimeException("unsupported address family");
    } catch(UnknownHostException uh) {
      return input;
    }
  }

  /** Same as {@link #getBindHost(String)} for the address in the NGBINDTARGET environment variable.
   */
  public static String getBindHost() {
    return getBindHost(System.getenv("NGBINDTARGET"));
  }


  /**  Returns a textual network address endpoint that should be used for connecting to a process bound to 'input'.
   * A wildcard address is mapped to the loopback address of the same family.
   */
  public static String getLocalConnectHost(String input) {
    if(input==null)
      input="0.0.0.0";
    try {
      InetAddress addr=InetAddress.getByName(input);
      // wildcard addresses cannot be connected to, use the loopback instead
      if(addr.isAnyLocalAddress()) {
        if(addr instanceof Inet4Address)
          return "127.0.0.1";
        // The literal here is the short form, unlike the expanded form that getHostAddress returns
        // below.
        if(addr instanceof Inet6Address)
          return "[::1]";
        throw new RuntimeException("unsupported address family");
      }
      if(addr instanceof Inet4Address)
        return addr.getHostAddress();
      if(addr instanceof Inet6Address)
        return "["+addr.getHostAddress()+"]";
      throw new RuntimeException("unsupported address family");
    } catch(UnknownHostException uh) {
      return input;
    }
  }

  /**  Same as {@link #getLocalConnectHost(String)} for the address in the NGBINDTARGET environment variable.
   */
  public static String getLocalConnectHost() {
    return getLocalConnectHost(System.getenv("NGBINDTARGET"));
  }
}
