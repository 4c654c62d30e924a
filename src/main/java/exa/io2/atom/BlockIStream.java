/*
 * Reads an atom stream stored as separate index and data readers, driven by native code set up in
 * initNative. A null comparator becomes Comparator.AtomKey before it reaches native code. close
 * closes both readers, then the parent stream.
 */
package exa.io2.atom;

import exa.io2.ByteReader;
import exa.io2.Comparator;

import java.io.IOException;

/**
 * Java equivalent of exa::io2::BlockIStream
 */
public class BlockIStream extends FPIStream {

  private ByteReader _index;
  private ByteReader _data;
  private Comparator _cmp;

  BlockIStream(ByteReader index, ByteReader data, Comparator cmp) {
    _index = index;
    _data = data;

    if (cmp == null) {
      _cmp = Comparator.AtomKey;
    } else {
      _cmp = cmp;
    }

    initNative(index, data, _cmp);
  }

  public native boolean seekTo(byte[] key);

  @Override
  public void close() throws IOException {
    _index.close();
    _data.close();
    super.close();
  }

  private native void initNative(ByteReader index, ByteReader data, Comparator cmp);
}
