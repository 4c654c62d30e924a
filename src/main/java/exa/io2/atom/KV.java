/*
 * Mutable key/value record; the lengths may be shorter than the arrays, which the copy constructor
 * clones.
 */
package exa.io2.atom;

public class KV
{
  public KV() {}
  public KV(KV kv) { key=kv.key.clone(); keyLen=kv.keyLen; value=kv.value.clone(); valueLen=kv.valueLen; deleted=kv.deleted; }
  public byte[] key;
  public int keyLen;
  public byte []value;
  public int valueLen;
  public boolean deleted;
}
