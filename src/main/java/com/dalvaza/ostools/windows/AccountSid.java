/*
 * Plain holder for a SID string and an integer kind, filled by Windows.getAccountSid.
 */
package com.dalvaza.ostools.windows;

public class AccountSid {
  public String sid;
  public int kind;

  public AccountSid() {
  }
}
