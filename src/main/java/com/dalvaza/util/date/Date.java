/*
 * Wraps a native date parser. The constructors hand the string, and optionally a format, to the
 * native init methods, and the accessors read back the public date, timezone and flags fields.
 * date is handled as milliseconds since the epoch, and equality and hashing use only that value.
 * main prints each argument's parse together with the names of the flags that are set.
 */
package com.dalvaza.util.date;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIObject;
import com.google.common.primitives.Longs;

/**
 * Date parser
 */
public class Date extends GNIObject {
  /**
   * Constructor - guess date format
   * @throws IllegalArgumentException if conversion failed
   */
  public Date(String date) throws IllegalArgumentException {
    init(date);
  }

  /**
   * Constructor
   * @throws IllegalArgumentException if conversion failed
   */
  public Date(String date, String format) {
    init2(date, format);
  }

  /**
   * Returns a java.util.Date from parsed date string
   */
  public java.util.Date getDate() {
    return new java.util.Date(date);
  }

  /**
   * Returns a 'C' UNIX date stamp (seconds since 01/01/1970 GMT)
   */
  public long getCTime() {
    // Integer division truncates toward zero: date 1500 gives 1, and date -1500 gives -1 rather
    // than -2.
    return this.date / 1000;
  }

  public int getMilliseconds() {
    // Pairs with getCTime: date 1500 gives 500, and a negative date gives a negative remainder,
    // e.g. -1500 gives -500.
    return (int )(this.date % 1000);
  }
  
  /**
   * @return true if equal
   */
  @Override
  public boolean equals(Object other) {
    if(this == other)
      return true;
    if(!(other instanceof Date))
      return false;
    Date otherDate = (Date )other;
    // Only date is compared, so two parses of the same instant with different timezone or flags
    // are equal. hashCode hashes the same field to stay consistent with this.
    return otherDate.date == date;
  }

  @Override
  public int hashCode() {
    return Longs.hashCode(date);
  }

  @Override
  public String toString() {
    return getDate().toString();
  }

  // --- Implementation -------------------------------------------------------

  protected native void init(String date) throws IllegalArgumentException;
  protected native void init2(String date, String format) throws IllegalArgumentException;

  private String describeFlags() {
    StringBuilder sb = new StringBuilder();
    // -1 is skipped because it would otherwise match every bit. Flags 14 (2|4|8) yields "YEAR
    // MONTH DAY" once the trailing space is trimmed.
    if(flags != -1) {
      if((flags & DATETIMEFLAGS_TIMEZONE) != 0)
        sb.append("TIMEZONE ");
      if((flags & DATETIMEFLAGS_YEAR) != 0)
        sb.append("YEAR ");
      if((flags & DATETIMEFLAGS_MONTH) != 0)
        sb.append("MONTH ");
      if((flags & DATETIMEFLAGS_DAY) != 0)
        sb.append("DAY ");
      if((flags & DATETIMEFLAGS_HOUR) != 0)
        sb.append("HOUR ");
      if((flags & DATETIMEFLAGS_MINUTE) != 0)
        sb.append("MINUTE ");
      if((flags & DATETIMEFLAGS_SECOND) != 0)
        sb.append("SECOND ");
      if((flags & DATETIMEFLAGS_MILLISECOND) != 0)
        sb.append("MILLISECOND ");
    }

    return sb.toString().trim();
  }
  
  public static void main(String []args) {
    for(String arg: args) {
      final Date d = new Date(arg);
      System.out.println(arg + ": " + d + " (" + d.describeFlags() + ")");
    }
  }

  public long date;
  public long timezone;
  public long flags;             // OR'ed flags below

  public static long DATETIMEFLAGS_TIMEZONE    = 1;
  public static long DATETIMEFLAGS_YEAR        = 2;
  public static long DATETIMEFLAGS_MONTH       = 4;
  public static long DATETIMEFLAGS_DAY         = 8;
  public static long DATETIMEFLAGS_HOUR        = 16;
  public static long DATETIMEFLAGS_MINUTE      = 32;
  public static long DATETIMEFLAGS_SECOND      = 64;
  public static long DATETIMEFLAGS_MILLISECOND = 128;

  static {
    System.loadLibrary(GNI.getLibraryName("com.dalvaza.util.date"));
  }
}
