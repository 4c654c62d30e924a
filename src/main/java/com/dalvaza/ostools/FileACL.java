package com.dalvaza.ostools;

import java.io.File;
import java.io.IOException;

public class FileACL {
  static {
    System.loadLibrary(com.dalvaza.gni.GNI.getLibraryName("com.dalvaza.ostools"));
  }

  /**
   * Returns the access-control list for the filesystem object
   * referenced by the given file.
   *
   * @param fd The file for which the ACL has to be returned.
   * @return The file's ACL.
   * @throws IOException If an I/O error occured during execution.
   */
  public static ACList getACL(File fd)
    throws IOException
  {
    // The File's path is passed as given, without making it absolute.
    return getACL(fd.getPath());
  }

  /**
   * Returns the access-control list for the filesystem object at the given
   * path.
   *
   * @param path The path of the file for which the ACL has to be returned.
   * @return The file's ACL.
   * @throws IOException If an I/O error occured during execution.
   */
  public static native ACList getACL(String path)
    throws IOException;

  /**
   * Prints the owner and group, then one line per ACL entry. args[0] must name the file, or
   * indexing throws.
   */
  public static void main(String[] args) throws IOException {
    com.dalvaza.ostools.ACList acl = com.dalvaza.ostools.FileACL.getACL(args[0]);
    System.out.println("File: " + args[0]);
    System.out.println("Owner: " + ACInfo.getFullDisplayName(acl.owner) +
                       " / " + ACInfo.getFullDisplayName(acl.group));
    // The loop needs entries to be non-null.
    for (com.dalvaza.ostools.ACEntry entry : acl.entries)
      System.out.println("ACL: " + ACInfo.getFullDisplayName(entry.identifier) +
                         " = " + entry.getFlagsDisplayName());
  }
}
