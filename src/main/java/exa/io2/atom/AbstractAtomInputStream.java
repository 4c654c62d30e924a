package exa.io2.atom;

import java.io.Closeable;
import java.io.IOException;

/**
 * Both fetch methods consume atoms from the same source. A null or false return marks the end of
 * the stream.
 */
public interface AbstractAtomInputStream extends Closeable {
  /**
   * Fetch an atom from the source and advance to the next one.
   *
   * @return next atom or null
   * @throws IOException
   */
  public byte[] fetchAtom() throws IOException;

  /**
   * Fetch a key-value from the source and advance to the next one.
   *
   * @param buffer key-value placeholder
   * @return true on success, false otherwise
   * @throws IOException
   */
  public boolean fetchKV(KV buffer) throws IOException;
}
