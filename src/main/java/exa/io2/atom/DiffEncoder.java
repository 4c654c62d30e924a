/*
 * Natively encodes into the FPOStream it wraps; close and flush both go straight to that wrapped
 * stream.
 */
package exa.io2.atom;

import java.io.IOException;

/**
 * Java equivalent of exa::io2::DiffEncoder
 */
public class DiffEncoder extends FPOStream {
  private FPOStream slave;

  public DiffEncoder(FPOStream out) {
    this.slave = out;
    init(out);
  }

  private native void init(FPOStream out);

  @Override
  public void close() throws IOException {
    slave.close();
  }

  @Override
  public void flush() throws IOException {
    slave.flush();
  }
}
