/*
 * Declares an abstract character reader layered over a ByteReader through FromByteReader, with
 * decoding done in native code. It keeps the Encoding it was built with. The convenience overloads
 * pass -1 as the character limit, or the full array range, to the native reads. reader() exposes
 * it as a java.io.Reader.
 */
package exa.io2;

import java.io.IOException;
import java.io.Reader;

public abstract class CharReader extends FromByteReader {
  private final Encoding enc;

  protected CharReader(Encoding enc, ByteReader br) {
    super(br);
    this.enc = enc;
  }

  public final native int readChar() throws IOException;
  public final native String readString(int maxChars) throws IOException;
  public final native String readLine(int maxChars) throws IOException;
  public final native int readChars(char[] tab, int off, int len) throws IOException;

  public final String readString() throws IOException { return readString(-1); }
  public final String readLine() throws IOException { return readLine(-1); }
  /**
   * Fills the whole array by passing offset 0 and tab.length. tab must not be null.
   */
  public final int readChars(char[] tab) throws IOException { return readChars(tab, 0, tab.length); }

  public final Encoding encoding() { return enc; }
  /**
   * Each call wraps this reader in a new JavaCharReader, with false as its flag.
   */
  public final Reader reader() { return new JavaCharReader(this, false); }
}
