/*
 * Base for readers whose bytes come from Java code: init registers the object natively, and a
 * subclass's backendRead hands each chunk it reads to the native side through fillBuffer.
 */
package exa.io2;

public abstract class HighLevelByteReader extends ByteReader {

  protected void initByteReader() {
    init();
  }

  private native void init();

  protected abstract long backendRead(long maxToRead) throws Exception;
  protected final native void fillBuffer(byte[] data, int offset, int length) throws Exception;

  protected abstract boolean backendSeek(long offset) throws Exception;
  protected abstract boolean backendSeekTo(long pos) throws Exception;
  protected abstract long backendTell() throws Exception;
}
