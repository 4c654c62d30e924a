package exa.io2;

import java.util.EnumSet;

/**
 * Open flags of files and streams; toInt gives the bit set that the natives take.
 */
public enum Access
{
  Read, Write, Create, Append, Reset, New, Sequential, Moveable, StrictStream;

  /**
   * Bit i is set for the constant of ordinal i: {Read, Sequential} gives 1 | 64 = 65, so
   * reordering constants changes the bits.
   */
  public static int toInt(EnumSet<Access> flags) {
    int bits = 0;
    for (Access a : flags) bits |= 1 << a.ordinal();
    return bits;
  }
}
