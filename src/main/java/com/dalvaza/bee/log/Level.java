/*
 * Adds a NOTICE level to log4j, ranked at 15000 between DEBUG and INFO and reporting INFO's syslog
 * value. Its toLevel overloads recognise NOTICE before handing everything else to log4j's own
 * parsing.
 */
package com.dalvaza.bee.log;

public class Level extends org.apache.log4j.Level {
  private static final long serialVersionUID = 1L;
  public final static int NOTICE_INT = 15000;
  public final static Level NOTICE = new Level(NOTICE_INT, "NOTICE", org.apache.log4j.Level.INFO.getSyslogEquivalent());
  
  protected Level(int level, String levelStr, int sysLogEquivalent) {
    super(level, levelStr, sysLogEquivalent);
  }

  public static org.apache.log4j.Level toLevel(int val) {
    if(val == NOTICE_INT) {
      return NOTICE;
    }
    return org.apache.log4j.Level.toLevel(val);
  }

  public static org.apache.log4j.Level toLevel(int val, org.apache.log4j.Level defaultLevel) {
    if(val == NOTICE_INT) {
      return NOTICE;
    }
    return org.apache.log4j.Level.toLevel(val, defaultLevel);
  }


  /**
   * The name match is case-insensitive, so "notice" also yields NOTICE; a null name goes straight
   * to log4j.
   */
  public static org.apache.log4j.Level toLevel(String sArg) {
    if(sArg == null) {
      return org.apache.log4j.Level.toLevel(sArg);
    }
    String s = sArg.toUpperCase();
    if(s.equals("NOTICE")) {
      return NOTICE;
    }
    return org.apache.log4j.Level.toLevel(sArg);
  }

  public static org.apache.log4j.Level toLevel(String sArg, org.apache.log4j.Level defaultLevel) {
    if(sArg == null) {
      // Unlike the one-argument form, null returns the caller's default without consulting log4j.
      return defaultLevel;
    }
    String s = sArg.toUpperCase();
    if(s.equals("NOTICE")) {
      return NOTICE;
    }
    return org.apache.log4j.Level.toLevel(sArg, defaultLevel);
  }
}
