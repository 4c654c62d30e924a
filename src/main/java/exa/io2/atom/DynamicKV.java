/*
 * Holds a key and a value in DynamicBuffers, with their lengths in separate fields starting at 0,
 * plus a deleted flag.
 */
package exa.io2.atom;

import exa.io2.DynamicBuffer;

/**
 * Java equivalent of exa::io2::DynamicKV.
 */
public class DynamicKV {
  public DynamicBuffer key = new DynamicBuffer();
  public int keyLen = 0;
  public DynamicBuffer value = new DynamicBuffer();
  public int valueLen = 0;
  public boolean deleted;
}
