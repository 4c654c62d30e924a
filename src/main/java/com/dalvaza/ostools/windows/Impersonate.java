/*
 * Wraps native Windows logon and impersonation for one user per instance. The constructor sets up
 * native state, logon takes a username, password, domain and one of the logon style constants, and
 * later calls impersonate, revert, read the user's environment or profile directory, or start a
 * process as that user. Static helpers run a command under given credentials without an instance,
 * and check or enable named privileges. Finalization calls the native close while the closed flag
 * is false.
 */
package com.dalvaza.ostools.windows;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIObject;

import java.io.IOException;
import java.util.NoSuchElementException;

public class Impersonate extends GNIObject {
  /**
   * Logon style codes passed as logstyle to logon and as logon_style to isValidUserPassword; the
   * native side interprets them.
   */
  public static final int LOGON32_LOGON_BATCH           = 0;
  public static final int LOGON32_LOGON_INTERACTIVE     = 1;
  public static final int LOGON32_LOGON_NETWORK         = 2;
  public static final int LOGON32_LOGON_NETWORK_CLEARTEXT = 3;
  public static final int LOGON32_LOGON_NEW_CREDENTIALS = 4;
  public static final int LOGON32_LOGON_SERVICE         = 5;
  public static final int LOGON32_LOGON_UNLOCK             = 6;
  
  /**
   * args holds the command and each argument as separate elements; the returned code is treated as
   * failure when nonzero by DLLRegister.
   */
  public static native int execWithLogon(String username, String password, String[] args, String[] env) throws IOException;
  
  public static int execWithLogon(String username, String password, String[] args) throws IOException {
    // Passes a null environment to the four-argument native overload.
    return execWithLogon(username, password, args, null);
  }
  
  public Impersonate() {
    // Native initialize runs once per instance, at construction, before any other method can be
    // called on it.
    initialize();
  }
  
  public native void logon(String username, String password, String domain, int logstyle) throws IOException,IllegalArgumentException;
  
  public native void logoff() throws IOException,IllegalArgumentException;
  
  public native void impersonate();
  
  public native void revert();
  
  public native boolean isImpersonated();
  
  public native boolean isLogged();
  
  public String[] getEnvironment() throws IOException,IllegalArgumentException {
    // Defaults inherit to true.
    return getEnvironment(true);
  }
  
  public native String[] getEnvironment(boolean inherit) throws IOException,IllegalArgumentException;
  
  public native String getUserProfileDirectory() throws IOException,IllegalArgumentException;
  
  public static native boolean enable(String name) throws NoSuchElementException,IOException;
  
  public static native boolean isEnabled(String name) throws NoSuchElementException;
  
  /**
   * Returns true only when the privilege was off and enable reported success; an already enabled
   * privilege gives false, and a NoSuchElementException from either call also gives false, while
   * an IOException from enable propagates.
   */
  public static boolean ensureEnabled(String name) throws IOException {
    try {
      if (isEnabled(name)) {
        return false;
      } else {
        return enable(name);
      }
    } catch(NoSuchElementException e) {
      return false;
    }
  }
  
  /** Check if given password is valid. */
  public boolean isValidUserPassword(String username,
                                     String password,
                                     String domain,
                                     int logon_style) {
    // Uses this same instance: a successful check leaves it after logoff.
    try {
      logon(username, password, domain, logon_style);
      // If logon succeeds but logoff throws, the result is still false.
      logoff();
      return true;
    } catch(IllegalArgumentException e) {
      // Both exception types give false, so a wrong password cannot be told apart from other logon
      // failures by the caller.
      return false;
    } catch(IOException e) {
      return false;
    }
  }
  
  /** Execute a command as the target user. */
  public native com.dalvaza.ostools.Process exec(String[] args, String[] env) throws IOException,IllegalArgumentException;
  
  /** Finalization. */
  protected boolean closed = false;
  
  @Override
  protected void finalize() {
    // The native close runs from finalization only while closed is false.
    if (!closed) {
      close();
    }
  }
  
  protected native void initialize();
  
  protected native void close();
  
  static {
    // Loads the shared native library before any native method of this class can run.
    System.loadLibrary(GNI.getLibraryName("com.dalvaza.ostools.windows"));
  }
}
