package exa.io2;

import java.io.IOException;

/**
 * Base class for input filter
 */
public abstract class InputFilter extends ByteReader {
  protected ByteReader br;

  protected InputFilter(ByteReader value) {
    br = value;
    // Runs from the base constructor, before any subclass field initializers.
    init(br);
  }

  /**
   * Backend supplied initialization filter function
   */
  protected abstract void init(ByteReader value);

  @Override
  public void close()
  throws IOException {
    // If closing the wrapped reader throws, super.close() is skipped.
    br.close();
    super.close();
  }
}
