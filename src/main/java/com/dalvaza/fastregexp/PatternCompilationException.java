/*
 * Reports a rejected regular expression, with the pattern text prefixed to the native error
 * message.
 */
package com.dalvaza.fastregexp;

public class PatternCompilationException extends Exception
{
  private static final long serialVersionUID = -8262355617586420164L;

  
  public PatternCompilationException(String pattern, String message)
  {
    super("Invalid pattern " + pattern + ": " + message);
  }
}
