/*
 * Defines a growable ByteBuffer whose storage and size operations are native, with capacity,
 * compaction and clearing handled there.
 */
package exa.io2;

public class DynamicBuffer extends ByteBuffer
{
  /**
   * Calls the native init and discards the value it returns.
   */
  public DynamicBuffer() { init(); }

  private native DynamicBuffer	init();

  public native void setName(String name);
  public native long capacity();
  public native void autoCompact(int threshold, int size);
  public native void clear();
  public native void free();
  public native void setLength(int len);
}
