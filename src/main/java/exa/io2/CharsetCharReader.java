/*
 * Defines a concrete CharReader that configures itself natively from the encoding's integer code
 * and the byte reader.
 */
package exa.io2;

class CharsetCharReader extends CharReader {
  CharsetCharReader(Encoding enc, ByteReader br) {
    super(enc, br);
    this.init(enc.enc, br);
  }

  /**
   * Left empty, so that setup is done only by the private two-argument init that the constructor
   * calls.
   */
  @Override
  protected void init(ByteReader br) {}
  private native void init(int charset, ByteReader br);
}
