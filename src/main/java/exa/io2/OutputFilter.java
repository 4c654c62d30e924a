package exa.io2;

import java.io.IOException;

/**
 * Base class for output filter
 */
public abstract class OutputFilter extends ByteWriter {
  protected ByteWriter bw;

  protected OutputFilter(ByteWriter value) {
    bw = value;
    // Runs from the base constructor, before any subclass field initializers.
    init(bw);
  }

  /**
   * Backend supplied initialization filter function
   */
  protected abstract void init(ByteWriter value);


  @Override
  public void close()
  throws IOException {
    // If closing the wrapped writer throws, super.close() is skipped.
    bw.close();
    super.close();
  }
}
