/*
 * Static helpers for Windows accounts backed by the shared native library. They look up an
 * account's SID, map a SID string back to an account name by parsing it into integer parts for the
 * native call, search Active Directory, check logins and check for an input desktop. Argument
 * checks run in Java before the native calls, and the ACCOUNT constants give integer account
 * kinds.
 */
package com.dalvaza.ostools.windows;

import com.dalvaza.gni.GNI;

import java.io.IOException;
import java.util.regex.Pattern;

public class Windows {
    /** Native. */
    public static native String getCurrentProcessSid() throws IOException;
    public static AccountSid getAccountSid(String account, String systemName) {
      // A null systemName is passed on to the native lookup, as the one-argument overload does.
      return getAccountSid_(account, systemName);
    }

    public static AccountSid getAccountSid(String account) {
      return getAccountSid(account, null);
    }
    
    /** Query account informations from AD. */
    public static String[] searchActiveDirectory(String domainController, String filter, String[] attributes) throws IOException {
      // Each null argument throws IllegalArgumentException before the native call; the declared
      // IOException comes from nothing here.
      if (domainController == null) {
        throw new IllegalArgumentException("invalid domainController");
      } else if (filter == null) {
        throw new IllegalArgumentException("invalid searchFilter");
      } else if (attributes == null) {
        throw new IllegalArgumentException("invalid attributes");
      }
      return searchActiveDirectory_(domainController, filter, attributes);
    }
    
    /** Get the account name for a given SID (in the form S-1-...). */
    public static AccountName getAccountName(String sid, String systemName) throws IOException {
      // Splits on a literal '-': S-1-5-21-7-8 gives tokens S, 1, 5, 21, 7, 8.
      String[] toks = sid.split(Pattern.quote(new String(new char[] { '-' })));
      // Needs at least three tokens starting with S and 1, so S-1 alone is rejected.
      if ((toks.length < 3) || !toks[0].equals("S") || !toks[1].equals("1")) {
        throw new IllegalArgumentException("invalid sid");
      }
      // The parts after S-1 become the array: S-1-5-32-544 gives {5, 32, 544}.
      int[] s = new int[toks.length - 2];
      for (int i = 2; i < toks.length; ++i) {
        // Parsed as long and then cast, so a value above the int range keeps only its low 32 bits,
        // for example 4294967295 becomes -1; a non-numeric part throws NumberFormatException.
        s[i - 2] = (int) Long.parseLong(toks[i]);
      }
      return getAccountName_(s, systemName);
    }
    
    public static AccountName getAccountName(String sid) throws IOException {
      // Passes a null systemName.
      return getAccountName(sid, null);
    }
    
    static native String[] searchActiveDirectory_(String domainController, String filter, String[] attributes);
    static native AccountName getAccountName_(int[] sid, String systemName);
    static native AccountSid getAccountSid_(String account, String systemName);
    
    public static boolean isBuiltinSystemSID(String sid) {
      // A plain string prefix check, with no parsing of the SID into parts.
      return (sid.startsWith("S-1-5-18")
             || sid.startsWith("S-1-5-32"));
    }
    
    public static native String[] checkLogin(String u, String p, String d) throws IOException;
    public static native boolean hasInputDesktop();
    
    /**
     * Integer account kind codes, numbered 1 through 9.
     */
    public static final int
      ACCOUNT_USER =       1,
      ACCOUNT_GROUP =      2,
      ACCOUNT_DOMAIN =     3,
      ACCOUNT_ALIAS =      4,
      ACCOUNT_WELL_KNOWN = 5,
      ACCOUNT_DELETED =    6,
      ACCOUNT_INVALID =    7,
      ACCOUNT_UNKNOWN =    8,
      ACCOUNT_COMPUTER =   9;
      
  static {
    // Loads the shared native library before any native method of this class can run.
    System.loadLibrary(GNI.getLibraryName("com.dalvaza.ostools.windows"));
  }
}
