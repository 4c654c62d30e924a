/*
 * Lists key comparison modes. Each constant creates one native IOComparator from its type number
 * when the enum is initialized. compare forwards both byte-array keys to that comparator. Atom is
 * another name for Raw.
 */
package exa.io2;

import com.dalvaza.gni.GNINativeObject;

public enum Comparator
{
  Raw(0) , LittleEndian(1), BigEndian(2), AtomKey(3)
  , AtomKeyReverse(4), AtomKeyValue(5), AtomKeyValueReverse(6), AtomFixedKeyValue(7)
  , Random(8);

  public final IOComparator comparator;

  public static class IOComparator extends GNINativeObject {
    static {
      // Loads the library by the literal name "jniexaio2" before any IOComparator init runs.
      System.loadLibrary("jniexaio2");
    }

    IOComparator(int type) {
      init(type);
    }
    private native void init(int type);
    final native int compare(byte[] key1, byte[] key2);
  }

  Comparator(int type) {
    comparator = new IOComparator(type);
  }

  /**
   * Returns the native comparator's int result for the two keys unchanged.
   */
  public int compare(byte[] key1, byte[] key2) {
    return comparator.compare(key1, key2);
  }

  /**
   * The same constant as Raw, so Comparator.Atom == Comparator.Raw.
   */
  public static final Comparator Atom = Raw;
}
