/*
 * Holds a native security context for one named package and can drive both the client and the
 * server side of its token exchange in the same object. logonUser sets up the client with
 * credentials, then passes tokens from client to server and back until neither side asks to
 * continue, and returns the object only when both sides report OK. After that, getUser and
 * getGroups read the resulting identity. close releases the native state and finalization calls it
 * too.
 */
package com.dalvaza.ostools.windows;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIObject;

public class SSPIAuthentication extends GNIObject {
  /**
   * Codes found in SSPIResponse.status; CONTINUE means another round of token exchange is needed.
   */
  public static final int OK       = 0;
  public static final int ERROR    = 1;
  public static final int DENIED   = 2;
  public static final int CONTINUE = 3;
  
  public SSPIAuthentication(String securityPackageName) {
    initialize(securityPackageName);
  }
  
  public native SSPIResponse updateServer(byte[] token);
  
  public void initClient(String user, String password) {
    if (user != null) {
      // Splits at the first backslash: DOMAIN\bob gives domain DOMAIN and user bob, and a name
      // without a backslash is rejected.
      int p = user.indexOf('\\');
      if (p < 0) {
        throw new IllegalArgumentException("invalid user: must be in the form DOMAIN\\USER");
      }
      initClient_(user.substring(0, p), user.substring(p + 1), password);
    } else {
      // With a null user all three values are null, so any password given is dropped.
      initClient_(null, null, null);
    }
  }
  
  public void initClient(String user) {
    initClient(user, null);
  }
  
  public void initClient() {
    initClient(null, null);
  }

  public native SSPIResponse updateClient(byte[] token);
  
  public native String getUser();
  
  public native String[] getGroups();
  
  public native void close();
  
  @Override
  protected void finalize() {
    close();
  }
  
  public static SSPIAuthentication logonUser(String auth, String token) {
    // Always uses the NTLM package; auth is the DOMAIN\USER name and token is passed on as the
    // password.
    SSPIAuthentication m = new SSPIAuthentication("NTLM");
    m.initClient(auth, token);
    
    SSPIResponse respClient, respServer;
    // The first client call has no input token; after that the client's output feeds updateServer
    // and the server's output feeds the next updateClient, until either side stops returning
    // CONTINUE.
    for (respClient = m.updateClient(null);
         respClient.status == CONTINUE;
         respClient = m.updateClient(respServer.tokens)) {
      respServer = m.updateServer(respClient.tokens);
      if (respServer.status != CONTINUE) {
        break;
      }
    }
    // The client must reach OK and one more server update with its last token must also reach OK;
    // if the server returned DENIED inside the loop, respClient is still CONTINUE and null is
    // returned.
    if (respClient.status == OK
        && m.updateServer(respClient.tokens).status == OK) {
      return m;
    } else {
      return null;
    }
  }
  
  public static SSPIAuthentication logonUser(String auth) {
    return logonUser(auth, null);
  }

  public static SSPIAuthentication logonUser() {
    // Null user and password make initClient_ receive all nulls.
    return logonUser(null, null);
  }
  
  native void initClient_(String domain, String user, String password);
  
  native void initialize(String securityPackageName);
  
  static {
    System.loadLibrary(GNI.getLibraryName("com.dalvaza.ostools.windows"));
  }
}
