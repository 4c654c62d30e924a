package exa.io2;

import java.io.IOException;
import java.io.Reader;

/**
 * Encapsulation of a CharReader instance with a Java Reader
 */
final class JavaCharReader extends Reader {
  /** Don't close the C++ master reader ? **/
  private final boolean own;

  /**
   * Set to null by close(), which marks the reader as closed.
   */
  private CharReader reader;

  /**
   * Encapsulation
   *
   * @param cr the char reader
   * @param ownsReader Close it if the java reader is closed
   */
  JavaCharReader(CharReader cr, boolean ownsReader) {
    reader = cr;
    // When own is true, close() also closes the CharReader.
    own = ownsReader;
  }

  @Override
  public void close()
  throws IOException {
    // A second close() does nothing.
    if(reader != null) {
      if(own)
        reader.close();
      reader = null;
    }
  }

  @Override
  public int read(char[] buffer, int offset, int count)
  throws IOException {
    // Reading after close() throws IOException.
    if(reader == null)
      throw new IOException("Reader already closed");
    return reader.readChars(buffer, offset, count);
  }

  @Override
  public int read()
  throws IOException {
    if(reader == null)
      throw new IOException("Reader already closed");
    return reader.readChar();
  }
}
