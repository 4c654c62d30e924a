/*
 * A ByteBuffer set up by native init from a file path, which may throw IOException.
 */
package exa.io2;

import java.io.IOException;

final class MMapBuffer extends ByteBuffer {
  MMapBuffer(String filename)
  throws IOException {
    init(filename);
  }

  private native void init(String filename)
  throws IOException;
}
