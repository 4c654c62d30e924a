/*
 * Declares an abstract character writer layered over a ByteWriter through ToByteWriter, with
 * encoding and writing done in native code. It keeps the Encoding it was built with. writer()
 * exposes it as a java.io.Writer.
 */
package exa.io2;

import java.io.IOException;
import java.io.Writer;

public abstract class CharWriter extends ToByteWriter {
  private final Encoding enc;

  protected CharWriter(Encoding enc, ByteWriter bw) {
    super(bw);
    this.enc = enc;
  }

  public final native void writeChar(char c) throws IOException;
  public final native void writeChars(char[] c, int off, int len) throws IOException;
  public final native void writeString(String s) throws IOException;
  public final native void writeUTF8(byte[] utf8) throws IOException;
  public final native void writeUCS2(byte[] ucs2) throws IOException;
  public final native void writeLine(String line) throws IOException;

  /**
   * Writes the whole array by forwarding offset 0 and c.length.
   */
  public final void writeChars(char[] c) throws IOException { writeChars(c, 0, c.length); }

  /**
   * Each call wraps this writer in a new JavaCharWriter, with false as its flag.
   */
  public final Writer writer() { return new JavaCharWriter(this, false); }
  public final Encoding encoding() { return this.enc; }
}
