package com.dalvaza.fastregexp;

import com.dalvaza.gni.GNIObject;

import java.util.Collection;

/**
 * Performs searches and returns the patterns from a meta pattern matching a given
 * string. 
 */
public class MetaMatcher extends GNIObject
{
  static {
    System.loadLibrary("jnicomdalvazafastregexp");
  }

  /**
   * Keeps the MetaPattern reachable for as long as this matcher is.
   */
  protected MetaPattern pattern;
  
  public MetaMatcher(MetaPattern p)
  {
    pattern = p;
    init(p);
  }

  /** Returns true if at least one pattern is found in the provided text. */
  public native boolean match(String args);
  
  /** Returns true if at least one pattern is found in the provided text,
   * and fills which with the identifiers of the matching patterns. */
  public boolean match(String input, Collection<Integer> which)
  { 
    // Null means no pattern matched. which is only cleared and refilled on a match, so after false
    // it keeps its earlier contents.
    int[] result = match_(input);
    if (result == null) return false;
    which.clear();
    for (int i: result)
      which.add(i);
    return true;
  }

  protected native int[] match_(String args);

  protected native void init(MetaPattern p);
  protected native void finalize();
}
