package com.dalvaza.fastregexp;

import com.dalvaza.gni.GNIObject;

import java.util.Collection;

/**
 * A matcher for a regular expression compiled by a FastRegExp Pattern object.
 * <p>
 * Typical usage:
 * 
 * <pre>
 * Pattern p = new Pattern(pattern_string);
 * Matcher m = p.getMatcher();
 * boolean result = m.match(text_to_match);
 * </pre>
 * 
 * </p>
 * 
 * <p>
 * Important note: an instance of this class is not thread-safe. You cannot call
 * it simultaneously from different threads. If you need thread-safety, use one
 * instance of Matcher per thread and ensure that they are all created from the
 * same Pattern instance.
 * </p>
 * 
 * @see Pattern
 */
public class Matcher extends GNIObject
{
  static {
    // Every native method below needs this library, so it is loaded when the class is initialised.
    System.loadLibrary("jnicomdalvazafastregexp");
  }

  /**
   * Keeps the Pattern reachable for as long as this matcher is.
   */
  protected Pattern pattern;

  public Matcher(Pattern p)
  {
    pattern = p; 
    init(p); 
  }
  
  public native boolean match(String args);

  /**
   * @param s
   *          String to be searched for matches
   * @param m
   *          Match information: begin, end, size if a match is found.
   * @return true if there exists a substring in the input string matching the
   *         regular expression. False if no substring matches the regex.
   */
  public native boolean find(String s, Match m);
  public native boolean findNext(Match m);
  public native String[] findAll(String s);
  public native String[] splitAll(String s);

  /**
   * captureNext takes no input. It continues from the last capture made on this instance.
   */
  public boolean capture(String s, Collection<Match> captures)
    { return collectCaptures(doCapture(s),  captures); }
  public boolean captureNext(Collection<Match> captures)
    { return collectCaptures(doCaptureNext(),  captures); }

  protected native void init(Pattern args);
  protected native void finalize();
  protected native Match[] doCapture(String s);
  protected native Match[] doCaptureNext();
  /**
   * A null array means no match. In that case captures is left untouched and keeps any earlier
   * results. On a match it is cleared and refilled.
   */
  protected boolean collectCaptures(Match[] m, Collection<Match> captures)
  {
    if (m != null) {
      captures.clear();
      for (Match c: m)
        captures.add(c);
      return true;
    }
    return false;
  }
}
