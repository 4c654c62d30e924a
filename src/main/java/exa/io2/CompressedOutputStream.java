/*
 * Defines an OutputStream over a CompressionWriter that also gives access to the writer's release.
 */
package exa.io2;

public class CompressedOutputStream extends ByteWriterOutputStream
{
  public CompressedOutputStream(CompressionWriter bw)
  { super(bw); }
  /**
   * The cast always succeeds, because the only constructor accepts a CompressionWriter.
   */
  public void release()
  { ((CompressionWriter)bw).release(); }
}
