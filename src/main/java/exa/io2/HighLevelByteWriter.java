/*
 * Base for byte writers whose output goes to Java code, which subclasses supply through the
 * backend write, flush, sync, seek and tell methods.
 */
package exa.io2;

public abstract class HighLevelByteWriter extends ByteWriter {
  private byte[] buffer;
  protected void initByteWriter() {
    // The 32 KiB array is held in a field, so it stays reachable for as long as this writer after
    // being passed to native init.
    buffer = new byte[32768];
    init(buffer);
  }
  
  private native void init(byte[] buffer);
  protected abstract long backendWrite(byte[] buffer, int length) throws Exception;
  protected abstract long backendTell() throws Exception;
  protected abstract boolean backendSeek(long offset) throws Exception;
  protected abstract boolean backendSeekTo(long pos) throws Exception;
  protected abstract boolean backendFlush() throws Exception;
  protected abstract boolean backendSync() throws Exception;
}
