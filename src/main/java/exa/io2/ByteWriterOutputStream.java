/*
 * Adapts a ByteWriter to java.io.OutputStream by forwarding every call to it, including close and
 * flush.
 */
package exa.io2;

import java.io.IOException;
import java.io.OutputStream;

class ByteWriterOutputStream extends OutputStream
{
  protected final ByteWriter bw;

  public ByteWriterOutputStream(ByteWriter bw)
  { this.bw = bw; }
  public void close() throws IOException
  { bw.close(); }
  public void flush() throws IOException
  { bw.flush(); }
  /**
   * The byte cast keeps only the low 8 bits, as OutputStream.write(int) expects. For example,
   * 0x1FF writes 0xFF.
   */
  public void write(int b) throws IOException
  { bw.writeLEByte((byte)b); }
  public void write(byte[] b) throws IOException
  { bw.writeBytes(b); }
  public void write(byte[] b, int off, int len) throws IOException
  { bw.writeBytes(b, off, len); }
}
