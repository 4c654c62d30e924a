/*
 * An input stream with no Java state, set up entirely by native init.
 */
package exa.io2.atom;

class EmptyIStream extends FPIStream {
  EmptyIStream() {
    init();
  }

  private native void init();
}
