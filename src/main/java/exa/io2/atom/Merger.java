/*
 * Input stream that combines several readers through native code using the given comparator; it
 * can be read like any FPIStream or pushed into an output stream with merge.
 */
package exa.io2.atom;

import com.dalvaza.gni.GNI;

import exa.io2.Comparator;

import java.io.IOException;
import java.util.List;

public class Merger extends FPIStream
{
  static {
      System.loadLibrary(GNI.getLibraryName("exa.io2.atom"));
  }

  protected Merger() {}

  public Merger(Comparator comparator, List<FPIStream> readers) {this(comparator, readers, false);}

  public Merger(Comparator comparator, List<FPIStream> readers, boolean uniq)
  {
    this.readers = readers;
    this.comparator = comparator;
    init(comparator.comparator, readers.toArray(new FPIStream[0]), uniq);
  }

  protected native void init(Comparator.IOComparator comparator, FPIStream[] readers, boolean uniq);

  @Override public void close() throws IOException
  {
    // Guarded so a second close does nothing; the readers passed in are closed as well, before the
    // merger's own native state is released.
    if (!closed)
    {
      for (FPIStream r: readers ) r.close();
      super.close();
      closed = true;
    }
  }

  public native boolean merge(FPOStream writer);

  private boolean closed=false;
  protected List<FPIStream> readers;
  protected Comparator comparator;
}
