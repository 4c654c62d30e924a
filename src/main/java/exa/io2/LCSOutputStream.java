/*
 * Wraps an OutputStream in an LCSWriter; the short constructor uses NORMAL fingerprint size, the
 * FastLZ method and Normal level.
 */
package exa.io2;

import java.io.OutputStream;

public class LCSOutputStream extends CompressedOutputStream {
  public LCSOutputStream(OutputStream os,  int fingerprintSize, Compression method, Compression.Level level) {
    super(new LCSWriter(ByteWriter.fromStream(os), fingerprintSize, method, level));
  }
  public LCSOutputStream(OutputStream os) {
    this(os, LCSFingerPrintSize.NORMAL, Compression.FastLZ, Compression.Level.Normal);
  }
}
