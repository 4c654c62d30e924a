package exa.io2.atom;

import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSWriter;

/**
 * Java equivalent of exa::io2::BlockOStream
 */
public class BlockOStream extends WFSOStream {
  private WormFS _fs;
  /**
   * Writer of the index file will be given to the constructor of BlockOStream.
   */
  private WormFSWriter _index;
  private WormFSWriter _data;

  /**
   * Keeps the file system and both writers referenced from Java for as long as the native stream
   * uses them.
   */
  BlockOStream(WormFS fs, WormFSWriter index, WormFSWriter data, int blockSize) {
    _fs = fs;
    _index = index;
    _data = data;
    initNative(fs, index, data, blockSize);
  }

  private native void initNative(WormFS fs, WormFSWriter index, WormFSWriter data, int blockSize);
}
