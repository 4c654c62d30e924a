package com.dalvaza.fastregexp;

import com.dalvaza.gni.GNIObject;

/**
 * Compiles regular expressions for fast matching.
 * 
 * <p>
 * Supported syntax from perl 5:
 * </p>
 * <ul>
 * <li>\d matches [0-9]</li>
 * <li>\w matches any unicode letter</li>
 * <li>word boundaries - \b indicates the same as \w is in this implementation</li>
 * <li>. matches any character except a newline</li>
 * <li>(...) parenthesis-based groups (without length)</li>
 * <li>(?:...) parenthesis-based groups (without length)</li>
 * <li>classical boolean operators (+, *, {n,m})</li>
 * <li>non-greedy operators (+?, *?, {n,}?, {n,m}?,...)</li>
 * <li>[] set operator, with a few extended operators: [:alphanum:] matches any
 * letter or digit, [:unicode:] matches any existing unicode character and
 * [:blank:] matches any space.
 * <li>{lang:xx} operator matches only the glyphs specific to a given language
 * xx is the ISO 639-2 code of the language
 * </ul>
 * 
 * <p>
 * Typical usage for formating output or replacing matched patterns in input
 * string (like the sed command):
 * 
 * <pre>
 * Pattern p = new Pattern(&quot;(.*)abc(.*)&quot;);
 * Sed s = p.getSed(&quot;humpty\\1humpty\\2&quot;);
 * String out = s.sedFirst(&quot;htybcdefg&quot;);
 * String out2 = s.sedAll(&quot;fdgdgabcbsdfabcfgdf&quot;);
 * </pre>
 * 
 * </p>
 * 
 * <p>
 * Notice: if you use constructs which are not supported, the constructor
 * throws a PatternCompilationException.
 * </p>
 * 
 * @see Matcher
 */
public class Pattern extends GNIObject
{
  static {
    // Loaded before any native call on this class.
    System.loadLibrary("jnicomdalvazafastregexp");
  }

  /**
   * Bit flags for the constructor, combined with |, so CASE_INSENSITIVE | RIGHT_ANCHOR is 0x09.
   * The values match the MetaPattern constants.
   */
  public static final int CASE_INSENSITIVE = 0x01;
  public static final int NORMALIZED = 0x02;
  public static final int LEFT_ANCHOR = 0x04;
  public static final int RIGHT_ANCHOR = 0x08;

  
  /**
   * Compiles with flags 0, so none of the options apply.
   */
  public Pattern(String arg) throws PatternCompilationException {
    this(arg, 0);
  }
  
  /**
   * @param arg
   *          String holding the regular expression.
   * @param flags
   *          combination of CASE_INSENSITIVE, NORMALIZED, LEFT_ANCHOR and
   *          RIGHT_ANCHOR
   * @throws PatternCompilationException
   *           if the regular expression cannot be compiled
   */
  public Pattern(String arg, int flags) throws PatternCompilationException
  {
    // The native init returns null on success and an error text otherwise. The exception message
    // includes both the pattern and that text.
    String error = init(arg, flags);
    if (error != null)
      throw new PatternCompilationException(arg, error);
  }

  
  /**
   * Creates a matcher to search strings for this regular expression.
   */
  public Matcher getMatcher()
  {
    // Each call returns a new Matcher. A Matcher is not thread-safe, so each thread needs its own.
    return new Matcher(this);
  }

  /**
   * Creates a Sed using this Pattern as the input structure of a sed-like
   * expression, and the argument as its output string.
   * 
   * @param outputFormat
   *          String specifying the output string
   * @exception SedOutputFormatException
   *              if the output format is invalid
   */
  public Sed getSed(String outputFormat) throws SedOutputFormatException
  {
    // Returns a new Sed on each call. It throws if the output format is rejected for this Pattern.
    return new Sed(this, outputFormat);
  }
  
  protected native String init(String args, int flags);
  protected native void finalize();
}
