package com.dalvaza.ostools;

/**
 * Access control list.
 *
 * This class holds the access permissions on some kind of object: it contains
 * a list of ACEntry's, and the owner and group of the linked object.
 */

public class ACList {
  /**
   * The owner of the linked object.
   */
  public String owner;
  /**
   * The owning group of the linked object.
   */
  public String group;
  /**
   * The list of ACEntry's for the linked object.
   */
  public ACEntry entries[];
}
