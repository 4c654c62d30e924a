/*
 * Checks that a loopback address is at distance 0, that only the loopback URL in a list is kept as
 * local, and how RangeFinder places URLs among its split points.
 */
package com.dalvaza.util.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dalvaza.net.url.RangeFinder;
import com.dalvaza.net.url.Url;

import org.junit.Test;

public class ProximityTest {
  @Test
  public void localAddressIsAtDistanceZeroAndLocalUrlsAreKept() throws Exception {
    Proximity.AddressWithMetrics[] m = new Proximity(new String[] {"127.0.0.1"}).getMetrics();
    assertEquals(1, m.length);
    assertEquals(0, m[0].distance);
    assertArrayEquals(new String[] {"http://127.0.0.1:8080/x"},
        Proximity.getLocalUrls(new String[] {"http://127.0.0.1:8080/x", "http://192.0.2.1/"}));
  }

  @Test
  public void urlFallsInTheRangeOfItsSplits() {
    // The splits are given out of order, yet c bounds range 1 and m bounds range 2, so two splits
    // make three ranges and a URL equal to a split starts its range.
    RangeFinder f = new RangeFinder(new String[] {"http://m", "http://c"});
    assertEquals(3, f.nSplits());
    assertEquals(0, f.splitFind(new Url("http://a.com/")));
    assertEquals(1, f.splitFind(new Url("http://c")));
    assertEquals(2, f.splitFind(new Url("http://z.org/page")));
  }
}
