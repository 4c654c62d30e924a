/*
 * Looks up country codes, names and continents in a country database at a fixed system path. It
 * also covers the lookup that takes a host name as well as an address, and the failure cases for a
 * loopback address and an unparseable one.
 */
package com.dalvaza.geoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class GeoIPTest {
  // Debian's geoip-database
  private static final String DATABASE = "/usr/share/GeoIP/GeoIP.dat";

  @Test
  public void looksUpTheCountryOfAnAddress() throws Exception {
    GeoIP geoip = GeoIP.getInstance(DATABASE);
    assertEquals("FR", geoip.lookup("193.51.24.1"));
    assertEquals("France", GeoIP.countryName(GeoIP.countryCode(geoip.lookupID("193.51.24.1")).toLowerCase()));
    assertEquals("EU", GeoIP.getContinent(GeoIP.countryId("fr")));
    // With the same address, the .uk host name gives GB while the .eu host name gives US.
    assertEquals(GeoIP.countryId("GB"), geoip.smartLookupID("www.example.uk", "8.8.8.8"));
    assertEquals(GeoIP.countryId("US"), geoip.smartLookupID("www.example.eu", "8.8.8.8"));
    // A loopback address has no country and gives null, whereas the unparseable string below
    // throws.
    assertNull(geoip.lookup("127.0.0.1"));
    try {
      geoip.lookup("not.an.address");
      fail();
    } catch (IOException expected) {
    }
  }
}
