/*
 * Holds one mail address as name, mailbox and host parts, renders it back to header text, and
 * joins arrays of addresses. Parsing itself is done by native methods that take an optional
 * default charset.
 */
package com.dalvaza.util.mime;

import com.dalvaza.gni.GNI;

/**
 * RFC822 Address parser
 */
public class Address {
  public String name;
  public String mailbox;
  public String host;
  public boolean invalid;

  public Address() {
  }
  
  public Address(String name, String mailbox, String host) {
    this.name = name;
    this.mailbox = mailbox;
    this.host = host;
    this.invalid = false;
  }
  
  /**
   * Serialize to mime format
   */
  public String toString() {
    if (!invalid) {
      String email;
      if (host.length() > 0) {
        email = mailbox + "@" + host;
      } else {
        email = mailbox;
      }
      if (name.length() > 0) {
        return "\"" + name.replace("\"", "\'") + "\" <" + email + ">";
      } else {
        return email;
      }
    }
    return null;
  }

  public static String addressListSerialize(Address addr[]) {
    String sl = "";
    for (int i = 0; i < addr.length; i++) {
      final Address item = addr[i];
      final String s = item.toString();
      // Null renderings from invalid entries are dropped without leaving an extra separator. An
      // empty array gives an empty string.
      if (s != null) {
        if (sl.length() > 0) {
          sl += ", ";
        }
        sl += s;
      }
    }
    return sl;
  }
  
  /**
   * Parse an address, from a string and a default charset
   * @param address
   * @param charset
   * @return a Address object
   */
  public static native Address parse(String address, String charset);
  public static Address parse(String address) {
    return parse(address, null);
  }

  public static native Address [] parseList(String addresses, String charset);
  public static Address [] parseList(String address) {
    return parseList(address, null);
  }

  
  static {
    System.loadLibrary(GNI.getLibraryName("com.dalvaza.util.mime"));
  }
}
