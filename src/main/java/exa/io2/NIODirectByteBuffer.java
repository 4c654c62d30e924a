/*
 * Exposes a range of a java.nio ByteBuffer as a ByteBuffer; the Java field keeps the NIO buffer
 * reachable while this object lives.
 */
package exa.io2;

final class NIODirectByteBuffer extends ByteBuffer {
  @SuppressWarnings("unused")
  private final java.nio.ByteBuffer buffer; // prevents early finalization

  NIODirectByteBuffer(java.nio.ByteBuffer nio, int offset, int length) {
    buffer = nio;
    init(nio, offset, length);
  }

  private native void init(java.nio.ByteBuffer nio, int offset, int length);
}
