/*
 * Defines a concrete CharWriter that configures itself natively from the encoding's integer code
 * and the byte writer.
 */
package exa.io2;

class CharsetCharWriter extends CharWriter {
  CharsetCharWriter(Encoding enc, ByteWriter bw) {
    super(enc, bw);
    this.init(enc.enc, bw);
  }

  /**
   * Left empty, so that setup is done only by the private two-argument init that the constructor
   * calls.
   */
  @Override
  protected void init(ByteWriter bw) {}
  private native void init(int charset, ByteWriter bw);
}
