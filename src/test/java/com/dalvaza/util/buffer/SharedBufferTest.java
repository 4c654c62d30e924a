/*
 * Grows a 16-byte SharedBuffer to 1 << 20 bytes and checks the views over it. The long written at
 * offset 8 before growth reads back through the little-endian ByteBuffer, and an int written
 * through the old unsafe view into the last 4 bytes is visible through a new view. After free, the
 * ByteBuffer has capacity 0.
 */
package com.dalvaza.util.buffer;

import static org.junit.Assert.assertEquals;

import java.nio.ByteOrder;

import org.junit.Test;

public class SharedBufferTest {
  /** Grown with realloc, the buffer keeps its bytes and its order; the IByteBuffers over it follow. */
  @Test
  public void reallocGrows() {
    SharedBuffer shared = new SharedBuffer(16);
    IByteBuffer unsafe = ByteBufferFactory.newUnsafeByteBuffer(shared);
    unsafe.putLongLE(8, 0x1122334455667788L);
    shared.realloc(1 << 20);
    assertEquals(1 << 20, shared.capacity());
    assertEquals(1 << 20, unsafe.asByteArray().length);
    assertEquals(1 << 20, shared.getByteBuffer().capacity());
    assertEquals(ByteOrder.LITTLE_ENDIAN, shared.getByteBuffer().order());
    assertEquals(0x1122334455667788L, shared.getByteBuffer().getLong(8));
    unsafe.putIntLE((1 << 20) - 4, 42);
    assertEquals(42, ByteBufferFactory.newByteBuffer(shared).getIntLE((1 << 20) - 4));
    shared.free();
    assertEquals(0, shared.getByteBuffer().capacity());
    shared.destroy();
  }
}
