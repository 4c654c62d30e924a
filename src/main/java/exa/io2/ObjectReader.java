package exa.io2;

import java.io.IOException;

/**
 * Input filter for reading object in natural form
 */
public abstract class ObjectReader extends FromByteReader {
  public ObjectReader(ByteReader value) {
    super(value);
  }

  /**
   * Reads from the ByteReader given to the constructor.
   */
  public final native Object readObject() throws IOException;
}
