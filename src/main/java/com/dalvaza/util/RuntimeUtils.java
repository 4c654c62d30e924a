/*
 * Answers questions about the running platform from system properties, environment variables and
 * the local host name, and prepares the process environment. The OS checks compare a prefix of
 * os.name, and architecture names come from NGARCH. setupEnv first requires NGDATADIR and
 * NGCONFIGDIR, then initialises the bee system and loads the version and global configuration in
 * sequence.
 */
package com.dalvaza.util;

import com.dalvaza.bee.Queen;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RuntimeUtils {

    public static boolean isWindows() {
        // Matches by prefix, so any os.name that begins with Windows counts, whatever release text
        // follows.
        String name = System.getProperty("os.name");
        if (name.startsWith("Windows")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isLinux() {
        String name = System.getProperty("os.name");
        if (name.startsWith("Linux")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSolaris() {
        String name = System.getProperty("os.name");
        if (name.startsWith("Solaris")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isAIX() {
        String name = System.getProperty("os.name");
        if (name.startsWith("AIX")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isSparc() {
        // Uses contains rather than a prefix on os.arch, so a value such as sparcv9 also matches.
        String name = System.getProperty("os.arch");
        if (name.contains("sparc"))
            return true;
        else
            return false;
    }

    public static String architecture() {
        // When NGARCH is unset, a warning goes to standard error and amd64-linux is assumed, so
        // the result is never null.
        String arch = System.getenv("NGARCH");
        if (arch == null) {
            System.err
                    .println("************** UNKNOWN ARCH, DEFAULTING TO AMD64-LINUX ****************");
            return "amd64-linux";
        }
        return arch;
    }

    public static String architecture32() {
        return architecture32(null);
    }

    public static String architecture32(String ngarch) {
        // A null argument reads NGARCH through architecture(): with NGARCH unset that gives
        // amd64-linux, which maps to intel-linux. Names not listed below return null.
        String ngArchTest = ngarch == null ? architecture() : ngarch;
        if ("amd64-linux".equals(ngArchTest)) {
            return "intel-linux";
        }
        if ("amd64-win64".equals(ngArchTest)) {
            return "intel-win32";
        }
        if ("sparc-solaris".equals(ngArchTest)) {
            return "sparc-solaris-32";
        }
        if ("amd64-macosx".equals(ngArchTest)) {
            return "intel-macosx";
        }
        if ("ppc64-macosx".equals(ngArchTest)) {
            return "ppc-macosx";
        }
        if ("ppc64-linux".equals(ngArchTest)) {
            return "ppc-linux";
        }
        if ("ppc64-aix".equals(ngArchTest)) {
            return "ppc-aix";
        }
        return null;
    }

    /** returns 32 or 64, the address space size */
    public static int addressSpaceSize() {
        // Integer.parseInt throws NumberFormatException if the JVM does not set
        // sun.arch.data.model.
        return Integer.parseInt(System.getProperty("sun.arch.data.model"));
    }

    public static void abortOnOOM(OutOfMemoryError e) {
        try {
            // Dropping the reserved buffer frees some heap for the printing below, and the finally
            // block aborts the process even if printing fails.
            safetyBuffer = null;
            System.out
                    .println("Detected out of memory situation, aborting. "
                            + "Trying to dump stack trace ...");
            System.out.println(ExceptionUtils.stackTrace(e));
        } finally {
            com.dalvaza.util.system.Process.nativeAbort();
        }
    }

    /**
     * Holds 4096 bytes only so that abortOnOOM can release them when memory runs out.
     */
    static byte[] safetyBuffer = new byte[4096];

    /**
     * Return the name of the library path variable
     */
    public static String getLibraryPathVariable() {
        // Windows searches PATH for shared libraries and AIX uses LIBPATH, and every other system
        // falls back to LD_LIBRARY_PATH.
        if (isWindows())
            return "PATH";
        if (isAIX())
            return "LIBPATH";
        return "LD_LIBRARY_PATH";
    }

    public static String getBinaryPathVariable() {
        return "PATH";
    }

    public static boolean isDalvazaInternalNetwork() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            String hostname = addr.getCanonicalHostName();
            if (hostname == null || hostname.length() == 0)
                return false;
            // Strips one trailing dot from a fully qualified name so the suffix test still
            // matches; for example, host.corp.example. becomes host.corp.example.
            if (hostname.charAt(hostname.length() - 1) == '.')
                hostname = hostname.substring(0, hostname.length() - 1);
            String lhost = hostname.toLowerCase();
            return lhost.endsWith(".corp.example");
        } catch (UnknownHostException e) {
            return false;
        }
    }
    
    public static void setupEnv() throws Exception {
      // A variable that is unset or holds only whitespace counts as missing.
      if((System.getenv("NGDATADIR") == null) ||
         (System.getenv("NGDATADIR").trim().length()==0)) {
        throw new Exception("Missing 'NGDATADIR' environment variable");
      }
      if((System.getenv("NGCONFIGDIR") == null) ||
         (System.getenv("NGCONFIGDIR").trim().length()==0)) {
        throw new Exception("Missing 'NGCONFIGDIR' environment variable");
      }

      Queen.initBeeSystem();
      Logger.getRootLogger().setLevel(Level.WARN);
      Queen.loadConfiguration("config:///version.xml", "", null);
      // The global.xml path is built from the configVersion key, which is looked up only after
      // version.xml has been loaded.
      Queen.loadConfiguration(
              "config:///" + Queen.getKey("configVersion") + "/run/global.xml",
              "", null);
    }

    public static File findInExecutablePath(final String filename) {
        String sep = System.getProperty("path.separator");
        // Splits PATH on the platform separator, which is quoted because split takes a regex. It
        // returns the first directory entry that holds the file, or null if none does.
        for (final String s : System.getenv("PATH").split(Pattern.quote(sep))) {
            final File f = new File(s, filename);
            if (f.exists()) {
                return f;
            }
        }
        return null;
    }
}
