/*
 * Natively decodes the FPIStream it wraps; close closes only that wrapped stream.
 */
package exa.io2.atom;

import java.io.IOException;

/**
 * Java equivalent of exa::io2::DiffDecoder
 */
public class DiffDecoder extends FPIStream {
  private FPIStream slave;

  public DiffDecoder(FPIStream in) {
    this.slave = in;
    init(in);
  }

  private native void init(FPIStream in);

  @Override
  public void close() throws IOException {
    slave.close();
  }
}
