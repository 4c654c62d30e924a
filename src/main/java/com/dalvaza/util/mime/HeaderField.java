package com.dalvaza.util.mime;

import com.dalvaza.gni.GNI;

import java.io.CharConversionException;
import java.util.ArrayList;
import java.util.List;

public class HeaderField {
  /**
   * Parse a single line
   * @param s String
   * @param parse_attributes parse inline attributes, e.g. "text/plain; charset=iso-8859-15"
   * @param encoding Default encoding
   * @return HeaderField
   */
  public static native HeaderField parse(String s, boolean parse_attributes, String encoding)
      throws CharConversionException;
  public static HeaderField parse(String s, boolean parse_attributes) throws CharConversionException {
    return parse(s, parse_attributes, "UTF-8");
  }
  public static HeaderField parse(String s) throws CharConversionException {
    return parse(s, true);
  }

  public static HeaderField [] parseLines(String [] lines) throws CharConversionException {
    final List<HeaderField> rlines = new ArrayList<HeaderField>();
    for (int i = 0; i < lines.length; i++) {
      // Ignore blank lines
      final String line = lines[i];
      // Blank lines are skipped rather than ending the header block.
      if (line.length() == 0) {
        continue;
      }
      // Merge continuation lines (starting with a space or a tab)
      String rline = line;
      // Continuation lines are appended with their leading whitespace kept. For example, "Subject:
      // a" followed by " b" becomes "Subject: a b".
      while (i + 1 < lines.length) {
        if (lines[i + 1].length() == 0 || !isSpace(lines[i + 1].charAt(0))) {
          break;
        }
        rline += lines[i + 1];
        i++;
      }
      // Attributes are not split out here, so attributes on these fields come only from the native
      // parser's handling of that flag.
      rlines.add(parse(rline, false));
    }
    return rlines.toArray(new HeaderField[0]);
  }

  public static HeaderField [] parseLines(String linesbuff) throws CharConversionException {
    // Strips CR so that CRLF and LF input both split into the same lines. split also drops
    // trailing empty lines.
    return parseLines(linesbuff.replace("\r", "").split("\n"));
  }

  public String getAttribute(String name) {
    // The first case-insensitive key match wins, null entries are skipped, and null is returned
    // when none matches.
    for (HeaderFieldElement item: attributes) {
      if (item != null && item.key.equalsIgnoreCase(name))
        return item.value;
    }
    return null;
  }

  @Override
  public String toString() {
    return key + ": " + line;
  }

  public String key;
  public String value; // E.g. "text/plain"
  public HeaderFieldElement [] attributes; // E.g. [{"charset", "utf-8"}, {"filename", "c'est.txt"}]
  public String line; // Original value; e.g. "text/plain; filename=*;charset=\"iso-8859-15\"; filename*1=""; filename*2*=iso-8859-1'en-fr'%E7a%20c%27est"

  /** Space test as defined in RFC822 */
  protected static boolean isSpace(final char c) {
    return c == ' ' || c == '\t';
  }

  static {
    System.loadLibrary(GNI.getLibraryName("com.dalvaza.util.mime"));
  }
}
