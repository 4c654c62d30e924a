/*
 * Reads version-dependent fields from a little-endian header at the start of an automaton buffer.
 * Offsets chain from the magic string placed at byte 16: its 20 characters put the binary version
 * at 36, the initial state at 40 and the word count at 52. Versions below 3 end with a 32-bit data
 * length at 64, giving a 68-byte header. Later versions store a state id size at 64 and a 64-bit
 * data length at 68, giving 76 bytes.
 */
package com.dalvaza.ds.fsm;

import com.dalvaza.util.buffer.IByteBuffer;

import javax.annotation.Nonnull;

public abstract class CompactAutomatonHeader {
  private static String MAGIC_COOKIE = "CompactAutomatonUCS2";
  private static int MAGIC_COOKIE_OFFSET = 16;
  private static int BINARY_VERSION_OFFSET = MAGIC_COOKIE_OFFSET
      + MAGIC_COOKIE.length();
  private static int INITIAL_OFFSET = BINARY_VERSION_OFFSET + 4;
  private static int STATE_COUNT_OFFSET = INITIAL_OFFSET + 4;
  private static int TRANS_COUNT_OFFSET = STATE_COUNT_OFFSET + 4;
  private static int WC_OFFSET = TRANS_COUNT_OFFSET + 4;
  private static int HASH_OFFSET = WC_OFFSET + 4;
  private static int STATE_ID_SIZE_OFFSET = HASH_OFFSET + 8;
  /**
   * Equal to STATE_ID_SIZE_OFFSET: the old layout keeps its data length in the slot where later
   * versions keep the state id size.
   */
  private static int DATA_LENGTH_OFFSET_2 = HASH_OFFSET + 8;
  private static int DATA_LENGTH_OFFSET_3 = STATE_ID_SIZE_OFFSET + 4;
  
  public static int getSize(final @Nonnull IByteBuffer buf) {
    // From version 3 on, the header holds a state id size and a 64-bit data length.
    if (getBinaryVersion(buf) < 3)
      return DATA_LENGTH_OFFSET_2 + 4;
    return DATA_LENGTH_OFFSET_3 + 8;
  }
  
  public static int getBinaryVersion(final @Nonnull IByteBuffer buf) {
    return buf.getIntLE(BINARY_VERSION_OFFSET);
  }
  public static int getInitialState(final @Nonnull IByteBuffer buf) {
    return buf.getIntLE(INITIAL_OFFSET);
  }
  public static int getWC(final @Nonnull IByteBuffer buf) {
    return buf.getIntLE(WC_OFFSET);
  }
  public static int getStateIDSize(final @Nonnull IByteBuffer buf) {
    return getBinaryVersion(buf) < 3 ? 2 : buf.getIntLE(STATE_ID_SIZE_OFFSET);
  }
  public static long getDataLength(final @Nonnull IByteBuffer buf) {
    return getBinaryVersion(buf) < 3 ? buf.getIntLE(DATA_LENGTH_OFFSET_2) 
        : buf.getLongLE(DATA_LENGTH_OFFSET_3);
  }
}
