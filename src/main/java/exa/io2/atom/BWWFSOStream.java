/*
 * Builds a WFSOStream whose bytes go to cmp when given, otherwise to the writer's own ByteWriter.
 * It hands the filesystem, writer, cmp and that inner stream to native init.
 */
package exa.io2.atom;

import exa.io2.ByteWriter;
import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSWriter;

class BWWFSOStream extends WFSOStream {
  private final WormFS fs;

  BWWFSOStream(WormFS fs, WormFSWriter writer, ByteWriter cmp) {
    this.fs  = fs;

    FPOStream stream = null;
    if (cmp == null) {
      stream = new BWOStream(writer.writer());
    } else {
      stream = new BWOStream(cmp);
    }

    init(fs, writer, cmp, stream);
  }

  private native void init(WormFS fs, WormFSWriter w, ByteWriter cmp, FPOStream stream);
}
