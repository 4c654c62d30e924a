/*
 * Named fingerprint size values for LCSWriter; NORMAL is the one LCSOutputStream uses by default.
 */
package exa.io2;

class LCSFingerPrintSize {
  public static final int FAST   = 100;
  public static final int NORMAL = 50;
  public static final int BEST   = 25;
}
