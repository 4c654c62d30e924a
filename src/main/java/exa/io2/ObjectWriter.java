package exa.io2;

import java.io.IOException;

/**
 * Output filter for writing object in natural form
 */
public abstract class ObjectWriter extends ToByteWriter {
  protected ObjectWriter(ByteWriter value) {
    super(value);
  }

  /**
   * Writes to the ByteWriter given to the constructor.
   */
  public final native void writeObject(Object obj) throws IOException;
}
