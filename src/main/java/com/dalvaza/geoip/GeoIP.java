/*
 * JNI wrapper for IP geolocation. A native library resolves addresses to country ids or codes.
 * Static tables, built once from countryNames, map between country codes, names and numeric ids.
 * getInstance shares one instance and ignores the path after the first call. smartLookupID prefers
 * the host's top-level domain and falls back to an address lookup. Instance lookups lock the
 * instance, and table building locks the class.
 */
package com.dalvaza.geoip;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

public class GeoIP extends GNIObject {

    private static GeoIP data;
    private static HashMap<String, String> countryNameTable;
    private static HashMap<String, String> countryCodeHTable;
    private static HashMap<String, Integer> countryIdTable;
    private static Vector<String> countryCodeTable;

    static {
        // The native library must be loaded before any native method runs, including init in the
        // constructor.
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.geoip"));
        data = null;
        countryNameTable = null;
        countryCodeHTable = null;
        countryIdTable = null;
        countryCodeTable = null;
    }

    public GeoIP(String path) throws IOException
    {
        this.init(path);
    }

    private native void init(String path) throws IOException;

    public static synchronized GeoIP getInstance(String path) throws IOException
    {
        if (data == null)
            data = new GeoIP(path);
        return data;
    }

    public synchronized native String lookup(String address) throws IOException;
    public synchronized native int lookupID(String address) throws IOException;

    public static native String getContinent(int id) throws IOException;
    public static String countryName(String code) throws IOException
    {
        initTables();
        // Codes are upper-cased before lookup, so fr and FR match; an unknown code yields null.
        if (countryNameTable.containsKey(code.toUpperCase()))
            return countryNameTable.get(code.toUpperCase());
        else
            return null;
    }

    public static String countryCode(String name) throws IOException
    {
        initTables();
        // Names are matched exactly, without case folding; an unknown name yields null.
        if (countryCodeHTable.containsKey(name))
            return countryCodeHTable.get(name);
        else
            return null;
    }

    public static int countryId(String code) throws IOException
    {
        initTables();
        if (countryIdTable.containsKey(code.toUpperCase()))
            return countryIdTable.get(code.toUpperCase()).intValue();
        else
            return 0;
    }

    public static String countryCode(int id) throws IOException
    {
        initTables();
        // An id is the index of a code in countryNames order; Vector.get throws for an id outside
        // 0..size-1.
        return countryCodeTable.get(id);
    }

    public static int countriesNumber() throws IOException
    {
        initTables();
        return countryCodeTable.size();
    }

    public static native String[] countryNames() throws IOException;

    public int smartLookupID(String host, String addr) throws IOException
    {
        int tmpId = 0;
        String paths[] = host.split("\\.");
        String tld = null;
        if (paths.length > 0)
            tld = paths[paths.length - 1].toUpperCase();
        if (tld != null)
        {
            // These top-level domains map to no country, leaving the id at 0 so the address lookup
            // decides.
            if (tld.equals("EU") || tld.equals("TV") || tld.equals("WS")) // Ignore singularities
                tmpId = 0;
            else if (tld.equals("UK"))
                tmpId = countryId("GB");
            else
                tmpId = countryId(tld);
        }
        // A top-level domain with no table entry also gives 0 and falls back to lookupID(addr).
        // With addr null the result stays 0.
        if (tmpId == 0 && addr != null)
            tmpId = lookupID(addr);
        return tmpId;
    }

    public native void close();

    private static synchronized void initTables() throws IOException
    {
        if (countryNameTable != null)
            return;
        countryNameTable = new HashMap<String, String>();
        countryCodeHTable = new HashMap<String, String>();
        countryIdTable = new HashMap<String, Integer>();
        // countryNames returns alternating code/name entries, and each code's id is its pair index
        // i / 2. So for ["AA", "Name A", "BB", "Name B"], BB gets id 1.
        String table[] = countryNames();
        countryCodeTable = new Vector<String>();
        // The i + 1 bound stops at the last full pair, so a trailing odd element is ignored.
        for (int i = 0; i + 1 < table.length; i += 2)
        {
            countryNameTable.put(table[i], table[i + 1]);
            countryCodeHTable.put(table[i + 1], table[i]);
            countryIdTable.put(table[i], Integer.valueOf(i / 2));
            countryCodeTable.add(table[i]);
        }
    }
}
