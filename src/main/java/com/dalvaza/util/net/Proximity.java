/*
 * Ranks addresses by how close they seem. Hosts are resolved to one entry per address, and
 * getMetrics times a TCP connect to probePort on each, sorts the entries nearest first and returns
 * them. Addresses bound to this machine count as distance 0 without any connect. Timing and
 * sorting run only on the first getMetrics call, so setTimeout and setProbePort must be called
 * before it.
 */
package com.dalvaza.util.net;

import com.dalvaza.net.url.Url;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Proximity {

  /**
   * One candidate. hostname is set only when built from names. distance is in nanoseconds, with
   * Long.MAX_VALUE when the probe socket could not be set up.
   */
  public static class AddressWithMetrics {
    public InetAddress address;
    public String hostname;
    public long distance;
  }

  public Proximity(String host) throws UnknownHostException {
    this(new String[] {host});
  }

  public Proximity(String [] hosts) throws UnknownHostException {
    elements = getAllByName(hosts);
  }

  public Proximity(InetAddress [] addresses) {
    elements = new AddressWithMetrics[addresses.length];
    for (int i = 0; i < elements.length; i++) {
      elements[i] = new AddressWithMetrics();
      elements[i].address = addresses[i];
      // Starts at Long.MAX_VALUE and hostname stays null. Name-based entries start at 0 instead.
      elements[i].distance = Long.MAX_VALUE;
    }
  }

  public Proximity(InetAddress address) {
    this(new InetAddress[] { address });
  }

  /** Set timeout in milliseconds (default: 1000) */
  public void setTimeout(int timeout_) {
    timeout = timeout_;
  }

  /** Set the port of the remote service */
  public void setProbePort(int port) {
    this.probePort = port;
  }

  protected static AddressWithMetrics [] getAllByName(final String [] hostnames) throws UnknownHostException {
    final List<AddressWithMetrics> list = new ArrayList<AddressWithMetrics>();
    for (final String hostname: hostnames) {
      // Each name may resolve to several addresses, and each gets its own entry. Any name that
      // fails to resolve aborts the whole constructor with UnknownHostException.
      for (final InetAddress address: InetAddress.getAllByName(hostname)) {
        final AddressWithMetrics a = new AddressWithMetrics();
        a.address = address;
        a.hostname = hostname;
        list.add(a);
      }
    }
    return list.toArray(new AddressWithMetrics[0]);
  }

  /** Returns true if the address is local */
  public static boolean isLocal(final InetAddress address) {
    DatagramSocket s = null;
    try {
      s = new DatagramSocket(null);
      s.setReuseAddress(true);
      // Port 0 lets the system pick any free port, so the outcome turns on the address rather than
      // on a busy port.
      final int anyPort = 0;
      final InetSocketAddress addr = new InetSocketAddress(address, anyPort);
      // Binding only succeeds on an address of this host
      s.bind(addr);
      return true;
    } catch (SocketException e) {
    } finally {
      if (s != null) {
        s.close();
      }
    }
    // A SocketException from creating or binding the socket means not local.
    return false;
  }

  /**
   * Guess distance to an address. For now uses a TCP ping.
   * @param address Target address
   * @param port port of the remote service
   * @param timeout timeout in milliseconds
   * @return duration in ns
   */
  public static long getDistance(final InetAddress address, final int port, final int timeout) {
    if (isLocal(address)) {
      return 0;
    }

    final long start = System.nanoTime();
    // Compute distance from address
    final InetSocketAddress addr = new InetSocketAddress(address, port);
    final Socket s = new Socket();
    try {
      s.setReuseAddress(true);
      try {
        // A refused or timed-out connect is still timed. An unreachable host therefore reports
        // roughly the timeout, e.g. about 1,000,000,000 ns for the default 1000 ms.
        s.connect(addr, timeout);
      } catch (IOException e) {
        // ConnectionRefused is OK (and expected in most cases) - the link exists
      }
    } catch (IOException e) {
      // Unable to set up the socket - distance "MAX_VALUE"
      try { s.close(); } catch(IOException e1) {}
      return Long.MAX_VALUE;
    } finally {
      try { s.close(); } catch (IOException e) {}
    }
    final long end = System.nanoTime();
    // Adding 1 keeps every remote result above the 0 given to local addresses; a 3,000,000 ns
    // connect yields 3,000,001.
    return end - start + 1;
  }

  protected long getDistance(final InetAddress address, final int timeout) {
    return getDistance(address, probePort, timeout);
  }

  protected void calcDistances() {
    if(!distancesComputed) {
      // Set before measuring, so later calls return the cached order even after the timeout or
      // port changes.
      distancesComputed = true;

      for(int i = 0; i < elements.length; i++) {
        elements[i].distance = getDistance(elements[i].address, timeout);
      }

      // Sort, lesser distance first
      Arrays.sort(elements, new Comparator<AddressWithMetrics>() {
        @Override
        public int compare(final AddressWithMetrics a, final AddressWithMetrics b) {
          // Avoid subtracting longs to prevent overflow
          if(a.distance < b.distance) {
            return -1;
          }
          if(a.distance > b.distance) {
            return 1;
          }

          // When distances are equal, weight argument to
          // guess the closest address (order: loopback / link-local / site-local / others)
          boolean la = a.address.isLoopbackAddress();
          boolean lb = b.address.isLoopbackAddress();

          if(la && !lb) {
            return -1;
          }
          if(lb && !la) {
            return 1;
          }

          la = a.address.isLinkLocalAddress();
          lb = b.address.isLinkLocalAddress();

          if(la && !lb) {
            return -1;
          }
          if(lb && !la) {
            return 1;
          }

          la = a.address.isSiteLocalAddress();
          lb = b.address.isSiteLocalAddress();

          if(la && !lb) {
            return -1;
          }
          if(lb && !la) {
            return 1;
          }

          // Entries that are equal on every criterion keep their original order, since Arrays.sort
          // on objects is stable.
          return 0;
        }
      });
    }
  }

  public AddressWithMetrics [] getMetrics() {
    calcDistances();
    // The internal array is returned, so a caller's changes to it or its entries affect this
    // instance.
    return elements;
  }

  /** Returns the local URLs */
  public static String [] getLocalUrls(final String [] urls) {
    final List<String> localUrls = new ArrayList<>();
    for (final String url: urls) {
      try {
        // A URL is added once, as soon as any of its host's addresses is local. Hosts that do not
        // resolve are skipped.
        for (final InetAddress address: InetAddress.getAllByName(new Url(url).getHost())) {
          if (isLocal(address)) {
            localUrls.add(url);
            break;
          }
        }
      } catch (UnknownHostException e) {
      }
    }
    return localUrls.toArray(new String[0]);
  }

  /** Test */
  public static void main(final String []args) {
    try {
      Proximity p = new Proximity(args);
      AddressWithMetrics [] elements = p.getMetrics();
      for (final AddressWithMetrics element: elements) {
        System.err.println(element.hostname + "(" + element.address + "): " + element.address + " [" + element.distance + "]");
      }
    } catch (UnknownHostException u) {
      System.err.print(u.getMessage());
    }

    System.err.println();
  }

  protected final AddressWithMetrics [] elements;
  protected int timeout = 1000; // ms
  /**
   * Distance does not depend on the service answering, since refused connects still count.
   */
  protected int probePort = 7; // Echo
  protected boolean distancesComputed = false;
}
