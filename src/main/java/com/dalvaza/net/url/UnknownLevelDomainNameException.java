/*
 * Checked exception with an optional message and cause; it adds no state beyond what Exception
 * already holds.
 */
package com.dalvaza.net.url;

public class UnknownLevelDomainNameException extends Exception {

  public UnknownLevelDomainNameException() {
  }

  public UnknownLevelDomainNameException(String message) {
    super(message);
  }

  public UnknownLevelDomainNameException(String message, Throwable cause) {
    super(message, cause);
  }

  private static final long serialVersionUID = -3913524970740080931L;

}
