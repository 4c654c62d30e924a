package com.dalvaza.fastregexp;

import com.dalvaza.gni.GNIObject;

/**
 * Compiles a set of regular expressions to be matched together.
 * @see Pattern
 */
public class MetaPattern extends GNIObject
{
  static {
    System.loadLibrary("jnicomdalvazafastregexp");
  }

  /**
   * Bit flags combined with |, so CASE_INSENSITIVE | LEFT_ANCHOR is 0x05. The values equal the
   * Pattern constants.
   */
  public static int CASE_INSENSITIVE = 0x01;
  public static int NORMALIZED = 0x02;
  public static int LEFT_ANCHOR = 0x04;
  public static int RIGHT_ANCHOR = 0x08;


  /** Create a new, empty, pattern */
  public MetaPattern() { init(); }

  
  /**
   * Adds the pattern with flags 0, so none of the options apply.
   */
  public void addPattern(String pattern) throws PatternCompilationException
  {
    addPattern(pattern, 0);
  }
  /**
   * Adds a regular expression to this meta pattern.
   * 
   * @param pattern
   *          String holding the regular expression.
   * @param flags
   *          combination of CASE_INSENSITIVE, NORMALIZED, LEFT_ANCHOR and
   *          RIGHT_ANCHOR
   * @throws PatternCompilationException
   *           if the regular expression cannot be compiled
   */
  public void addPattern(String pattern, int flags) throws PatternCompilationException
  {
    // The native add returns null on success, and otherwise the error text that is put into the
    // exception.
    String error = add(pattern, flags);
    if (error != null)
      throw new PatternCompilationException(pattern, error);
  }

  
  /** Pattern must be compiled before creating a matcher. */
  public native void compile();


  /** Creates a new MetaMatcher based on this MetaPattern. */
  public MetaMatcher getMetaMatcher()
  {
    return new MetaMatcher(this);
  }
  
  protected native String add(String pattern, int flags);
  protected native void init();
  protected native void finalize();
}
