/*
 * Reports a rejected sed output format, with the format text prefixed to the native error message.
 */
package com.dalvaza.fastregexp;

public class SedOutputFormatException extends Exception
{
  private static final long serialVersionUID = -4860497777579306464L;

  
  public SedOutputFormatException(String format, String message)
  {
    super("Invalid output format " + format + ": " + message);
  }
}
