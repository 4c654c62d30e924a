/*
 * Base type for MIME parts. It holds the part number, boundary, content type, charset, disposition
 * and location, plus cte, one of the CTENCODING_ codes, which starts at CTENCODING_DEFAULT.
 */
package com.dalvaza.util.mime;

/** Abstract part */
public abstract class MessagePart {
  public static final int CTENCODING_DEFAULT = 0;
  public static final int CTENCODING_PLAIN = 1;
  public static final int CTENCODING_BASE64 = 2;
  public static final int CTENCODING_QPRINTABLE = 3;
  public static final int CTENCODING_UTF7 = 4;
  public static final int CTENCODING_BINARY8 = 5;

  public String partnum;
  public String boundary;

  public String mime;
  public String charset;
  public String cdisp;
  public String cloc;
  public int cte = CTENCODING_DEFAULT;
}
