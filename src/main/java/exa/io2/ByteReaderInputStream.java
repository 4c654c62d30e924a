/*
 * Adapts a ByteReader to java.io.InputStream by turning its zero count at the end into -1.
 */
package exa.io2;

import java.io.IOException;
import java.io.InputStream;

class ByteReaderInputStream extends InputStream
{
  protected final ByteReader br;
  /**
   * One-byte scratch array reused by read() so single reads allocate nothing.
   */
  private final byte[] one = new byte[1];

  public ByteReaderInputStream(ByteReader br)
  { this.br = br; }
  public void close() throws IOException
  { br.close(); }
  /**
   * The mask gives 0..255, so byte 0xFF returns 255 and is not taken for the -1 end mark.
   */
  public int read() throws IOException
  { return br.readBytes(one, 0, 1) == 1 ? one[0] & 0xff : -1; }
  public int read(byte[] b, int off, int len) throws IOException
  {
    // InputStream requires 0 here; otherwise the zero count would become -1 and falsely signal the
    // end.
    if (len == 0) return 0;
    int n = br.readBytes(b, off, len);
    // readBytes returns 0 only at the end, which InputStream reports as -1.
    return n > 0 ? n : -1;
  }
}
