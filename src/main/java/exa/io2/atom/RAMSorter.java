/*
 * Native in-memory sorter built around a comparator: sort takes an input stream and an output
 * stream, and destroy releases the native state.
 */
package exa.io2.atom;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

import exa.io2.Comparator;

public class RAMSorter extends GNINativeObject
{
  static {
    System.loadLibrary(GNI.getLibraryName("exa.io2.atom"));
  }

  public RAMSorter(Comparator cmp)
  {
    init(cmp.comparator);
  }

  private native void init(GNINativeObject comparator);
  public final native void sort(FPIStream istream, FPOStream ostream);
  public final void destroy() {nativeFinalize();}
}
