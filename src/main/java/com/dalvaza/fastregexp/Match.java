/*
 * Holds the start, end and identifier of one match or capture group.
 */
package com.dalvaza.fastregexp;

public class Match {
  protected int start, finish, identifier;

  public int begin() { return start; }
  public int end() { return finish; }
  public int size() { return finish - start; }
  public int id() { return identifier; }
}
