package com.dalvaza.ostools;

/**
 * Access control list entry.
 *
 * This class holds the access rights of an user or group on some kind of
 * object.  An ACEntry, combined with the appropriate ACL, constitutes the
 * permission entries of an object.
 */

public class ACEntry {
  /**
   * The user or group identifier linked to the ACEntry.
   */
  public String identifier;
  /**
   * The read, write and execute flags.
   */
  public int flags;

  /**
   * Read permission.
   */
  public static final int READ = 4;
  /**
   * Write permission.
   */
  public static final int WRITE = 2;
  /**
   * Execute permission.
   */
  public static final int EXECUTE = 1;

  /**
   * Explicit inverse-logic (deny) flag.
   */
  public boolean deny = false;

  /**
   * Returns a human-readable description of the flags held by an ACEntry.
   * @return A string describing the flags.
   */
  public String getFlagsDisplayName() {
    // Names come out in Read, Write, Execute order, separated by single spaces, and no bits gives
    // "None". For example, flags 5 with deny set gives "Deny Read Execute".
    String str = "";
    if ((flags & READ) != 0) {
      if (str.length() != 0) str += ' ';
      str += "Read";
    }
    if ((flags & WRITE) != 0) {
      if (str.length() != 0) str += ' ';
      str += "Write";
    }
    if ((flags & EXECUTE) != 0) {
      if (str.length() != 0) str += ' ';
      str += "Execute";
    }
    if (str.length() == 0) {
      str = "None";
    }
    // The deny prefix is added even to "None", giving "Deny None".
    if (deny)
      return "Deny " + str;
    else
      return str;
  }
}
