/*
 * Plain holder for an account name and an integer kind, filled by Windows.getAccountName.
 */
package com.dalvaza.ostools.windows;

public class AccountName {
  public String name;
  public int kind;
}
