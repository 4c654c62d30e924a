package com.dalvaza.fastregexp;

import com.dalvaza.gni.GNIObject;

/**
 * A FastRegExp Sed can use a specific output format to replace strings in a larger
 * pattern.
 * 
 * Typical usage:
 * 
 * <pre>
 * Pattern p = new Pattern(&quot;(.*)abc(.*)&quot;); 
 * Sed s = p.getSed(&quot;humpty\\1humpty\\2&quot;);
 * String out = s.sedAll(&quot;fdgdgabcbsdfabcfgdf&quot;);
 * </pre>
 * 
 * <p>
 * Important note: sed objects are not thread safe. You cannot call it
 * simultaneously from different threads. If you need thread-safety, use one
 * instance of Sed per thread and ensure that they are all created from the same
 * Pattern instance.
 * </p>
 * 
 * @see Pattern
 */
public class Sed extends GNIObject
{
  static {
    System.loadLibrary("jnicomdalvazafastregexp");
  }

  protected Pattern pattern;

  public Sed(Pattern p, String output) throws SedOutputFormatException
  {
    // The native init returns null when the output format is accepted, and an error text
    // otherwise.
    String error = init(p, output); 
    if (error != null)
      throw new SedOutputFormatException(output, error);

    // Set only after init succeeds. It keeps the Pattern reachable for as long as this Sed is.
    pattern = p; 
  }

  
  /**
   * Replaces the first match in the input string according to the output format.
   */
  public native String sedFirst(String args);
  
  
  /**
   * Replaces all matches in the input string according to the output format.
   * 
   * @param s
   *          String to be formated (with the regexp)
   */
  public native String sedAll(String s);

  protected native String init(Pattern r, String args);
  protected native void finalize();
}
