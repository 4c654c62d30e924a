package exa.io2;

import java.io.IOException;
import java.io.Writer;

/**
 * Encapsulation of a CharWriter instance with a Java Writer
 */
final class JavaCharWriter extends Writer {
  private CharWriter writer;

  /**
   * Encapsulation
   *
   * @param cw the char writer, always closed when the java writer is closed
   * @param owned ignored
   */
  JavaCharWriter(CharWriter cw, boolean owned) {
    // The owned flag is not stored.
    writer = cw;
  }

  @Override
  public void close()
  throws IOException {
    // close() is idempotent; later writes or flushes throw IOException.
    if(writer != null) {
      writer.close();
      writer = null;
    }
  }

  @Override
  public void flush()
  throws IOException {
    if(writer == null)
      throw new IOException("Writer has been closed");
    // Flushes the CharWriter's underlying ByteWriter.
    writer.byteWriter().flush();
  }

  @Override
  public void write(char[] buffer, int offset, int count)
  throws IOException {
    if(writer == null)
      throw new IOException("Writer has been closed");
    writer.writeChars(buffer, offset, count);
  }

  @Override
  public void write(int c)
  throws IOException {
    if(writer == null)
      throw new IOException("Writer has been closed");
    // Only the low 16 bits are kept, so 0x1F600 is written as 0xF600.
    writer.writeChar((char) c);
  }
}
