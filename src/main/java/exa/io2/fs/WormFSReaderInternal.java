package exa.io2.fs;

import com.dalvaza.gni.GNINativeObject;

import java.io.Closeable;
import java.io.IOException;

/**
 * A WormFSReader is a text file stored in the WormFS, readable
 * in a sequential way.
 * The life time of the reader must not be greater than the life time of the filesystem.
 * It can be closed by the filesystem and then access to it would have an undefined behaviour.
 */
class WormFSReaderInternal extends GNINativeObject implements Closeable {
  /* The last returned reader is kept to avoid returning a new one
   *  on already returned WormFSReaderInterinal. */
  WormFSReader reader = null;

  // Not instantiated from Java code.
  private WormFSReaderInternal(){
  }

  /** Returns a ByteReader opened in sequential mode on the WormFSReaderInternal.
   * This ByteReader does not contain C++ resources. */
  public final WormFSReader getReader(){
    // The same proxy is returned on every call until close().
    if(reader==null){
      reader = new WormFSReader(this);
    }
    return reader;
  }

  /**
   * Closes the file, freeing its disk ressources.
   * Do not call this method directly on a WormFSReaderInternal given by a WormFSWriter, but
   * on the {@link #getReader()} returned.
   */
  @Override
  public void close() throws IOException {
    // Cleared first, so a later getReader() does not hand back the closed proxy.
    reader=null;
    // Makes a repeated close a no-op on the native side.
    if (!isNativeNull()) {
      closeNative();
      // The file is closed before the native object is released.
      nativeFinalize();
    }
  }

  /** Only close the file.
   * Necessary to allow proper destruction of the GC C++ objects. */
  private native void closeNative() throws IOException;
}
