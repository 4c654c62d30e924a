package exa.io2.fs;

import exa.io2.ByteReader;

import java.io.IOException;

/** This is a specific implementation of ByteReader that borrows its
 * GNINativeObject to a WormFSReaderInternal. */
public class WormFSReader extends ByteReader {

  /**
   * The parent can only be a WormFSReaderInternal. it is used
   * to keep it alive while this object is used.
   */
  private WormFSReaderInternal parent;

  // WormFSReader is created by WormFSReaderInternal
  WormFSReader(WormFSReaderInternal rd) {
    // Holding the parent keeps the native object it owns reachable while this reader is in use.
    parent = rd;
    init(rd);
  }
  private native void init(WormFSReaderInternal internal);

  /**
   * Kept for backward compatibility.
   * @deprecated will be removed to simplify dependencies..
   * @return this
   */
  @Deprecated
  public final ByteReader reader() {
    return this;
  }

  /**
   * Closes the file, freeing its disk ressources.
   */
  @Override
  public void close() throws IOException {
    // Closes the parent, which also drops the parent's cached reference to this reader.
    parent.close();
  }

  /**
   * Intentionally empty: the native resources belong to the parent.
   */
  @Override
  protected void finalize() throws Throwable {
    // Nothing to do, the WormFSReaderInternal will take care of everything,
    // This object is just a proxy.
  }
}
