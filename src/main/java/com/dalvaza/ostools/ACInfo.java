package com.dalvaza.ostools;

import java.io.IOException;
import java.util.NoSuchElementException;

public class ACInfo {
  static {
    System.loadLibrary(com.dalvaza.gni.GNI.getLibraryName("com.dalvaza.ostools"));
  }

  /**
   * Retrieves the login-name associated with a user or group identifier.
   * @param identifier The user or group identifier to resolve.
   * @return The associated login-name.
   * @throws NoSuchElementException If the identifier does not exist.
   */
  public static native String getName(String identifier)
    throws NoSuchElementException;

  /**
   * Retrieves some human-readable name associated with a user or group
   * identifier.
   * @param identifier The user or group identifier to resolve.
   * @return A brief description of the user or group.
   * @throws NoSuchElementException If the identifier does not exist.
   * @throws IOException If an input/output error occured.
   */
  public static native String getDescription(String identifier)
    throws NoSuchElementException, IOException;

  /**
   * Retrieves a user or group's display name, e.g. for presentation purposes.
   * @param identifier The user or group identifier to resolve.
   * @return The associated display-name.
   */
  public static String getDisplayName(String identifier) {
    // A null identifier, or any exception from getName, yields "??". A failure in getDescription
    // alone still returns the name.
    if (identifier != null) {
      try {
        String name = getName(identifier);
        String desc = null;
        try {
          desc = getDescription(identifier);
        } catch (Exception e) {
          // The description is optional; fall back to the name alone
        }
        // Only the name is shown when the description is null, empty or equal to it. Otherwise the
        // result is "desc (name)", for example "Staff (staff)".
        if (desc == null || desc.length() == 0 || desc.equals(name))
          return name;
        else
          return desc + " (" + name + ")";
      } catch (Exception e) {
        // This also catches NoSuchElementException and runtime errors from getName.
        return "??";
      }
    } else
      return "??";
  }
  /**
   * Retrieves a user or group's display name, plus the internal identifier.
   * @param identifier The user or group identifier to resolve.
   * @return The associated display-name. (identifier)
   */
  public static String getFullDisplayName(String identifier) {
    // The result is "display [identifier]", for example "Staff (staff) [42]". Null gives a bare
    // "??" with no brackets.
    if (identifier != null)
      return getDisplayName(identifier) + " [" + identifier + "]";
    else
      return "??";
  }
}
