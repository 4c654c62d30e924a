/*
 * Base for record input streams whose reading is done by native code: callers pull single atoms,
 * key/value records or batches into a ByteBuffer, or walk records with the atoms() and kvs()
 * iterators. The iterators read one record ahead and close the stream as soon as a read finds the
 * end or fails. The static build methods open a file through WormFS and wrap it in a decompressor
 * when compression is set. They return a block reader that also opens a sibling ".idx" file when
 * seekable, otherwise a plain sequential reader.
 */
package exa.io2.atom;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

import exa.io2.Access;
import exa.io2.ByteReader;
import exa.io2.Comparator;
import exa.io2.Compression;
import exa.io2.DynamicBuffer;
import exa.io2.fs.WormFS;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class FPIStream extends GNINativeObject implements AbstractAtomInputStream
{

  private final native int fetchDynamicKV(DynamicBuffer k, DynamicBuffer v) throws IOException;
  @Override public final native byte[] fetchAtom() throws IOException;
  public final native int fetchAtoms(ByteBuffer bb) throws IOException;

  @Override public final native boolean fetchKV(KV kv) throws IOException;
  public final boolean fetchKV(DynamicKV kv) throws IOException
  {
    // The native call fills both buffers and returns a code: 0 means end of input, -1 marks the
    // key as deleted, and any other value is a live record.
    int r = fetchDynamicKV(kv.key, kv.value);
    if (r==0)
      return false; // EOF

    kv.keyLen = (int) kv.key.length();
    kv.valueLen = (int) kv.value.length();
    kv.deleted = (r==-1);
    return true;
  }
  public final native int fetchKVs(ByteBuffer bb, boolean useDeletions) throws IOException;
  public final int fetchKVs(ByteBuffer bb) throws IOException {return fetchKVs(bb, false);}
  public final native boolean skip();
  public native void seekToPrefix(byte[] prefix);

  @Override public void close() throws IOException
  {
    nativeFinalize();
  }

  public void reset() throws IOException
  {
    throw new IOException("operation not supported");
  }

  final class KVIterator implements Iterator<KV>
  {
    private KV currentKV=new KV(); // spare buffer, reused by the next fetch
    private KV nextKV;
    /**
     * Reads ahead into reuse only while records remain or when forced, so once the end is seen
     * later calls do nothing. An IOException closes the stream and is rethrown unchecked, because
     * Iterator methods cannot throw it.
     */
    private void fetch(boolean discard, KV reuse)
    {
      if (nextKV!=null || discard)
      {
        nextKV = null;
        try {if (fetchKV(reuse)) nextKV=reuse;} catch (IOException e) {try {FPIStream.this.close();} catch (IOException e2) {} throw new RuntimeException(e);}
        try {if (nextKV==null) FPIStream.this.close();} catch (IOException e) {}
      }
    }
    KVIterator() {fetch(true, new KV());}
    @Override  public boolean hasNext() {return nextKV!=null;}
    @Override  public KV next() throws NoSuchElementException
    {
      // Two KV buffers alternate: the one returned by the previous next() becomes the read-ahead
      // target here and is overwritten, so a caller that keeps a record must copy it first, for
      // example with new KV(kv).
      KV r = currentKV;
      currentKV=nextKV;
      if (currentKV==null) throw new NoSuchElementException();
      fetch(false, r);
      return currentKV;
    }
    @Override public void remove() throws UnsupportedOperationException {throw new UnsupportedOperationException();}
  }
  final class KVIterable implements Iterable<KV>
  {
    KVIterable() {it = new KVIterator();}
    /**
     * Returns the same iterator on every call, so a second loop continues where the first stopped
     * instead of restarting; the first record is already read when kvs() returns.
     */
    @Override public Iterator<KV> iterator() {return it;}
    private final KVIterator it;
  }
  public final Iterable<KV> kvs() {return new KVIterable();}

  final class AtomIterator implements Iterator<byte[]>
  {
    byte []currentAtom;
    byte []nextAtom;
    private void fetch(boolean discard)
    {
      if (nextAtom!=null || discard)
      {
        nextAtom = null;
        // A null from fetchAtom ends the iteration, and the check below then closes the stream.
        try {nextAtom=fetchAtom();} catch (IOException e) {try {FPIStream.this.close();} catch (IOException e2) {} throw new RuntimeException(e);}
        try {if (nextAtom==null) FPIStream.this.close();} catch (IOException e) {}
      }
    }
    AtomIterator() {fetch(true);}
    @Override  public boolean hasNext() {return nextAtom!=null;}
    @Override  public byte[] next() throws NoSuchElementException
    {
      currentAtom=nextAtom;
      if (currentAtom==null) throw new NoSuchElementException();
      fetch(false);
      return currentAtom;
    }
    @Override public void remove() throws UnsupportedOperationException {throw new UnsupportedOperationException();}
  }
  final class AtomIterable implements Iterable<byte[]>
  {
    AtomIterable() {it = new AtomIterator();}
    @Override public Iterator<byte[]> iterator() {return it;}
    private final AtomIterator it;
  }
  public final Iterable<byte[]> atoms() {return new AtomIterable();}

  static {
      System.loadLibrary(GNI.getLibraryName("exa.io2.atom"));
  }

  public static final FPIStream buildEmpty()
  {
    return new EmptyIStream();
  }

  public static final FPIStream build(WormFS fs, String filepath, EnumSet<Access> flags, long bufferSize, boolean seekable, Comparator cmp, Compression cp) throws Exception
  {
    ByteReader r = fs.openFile(filepath, flags, bufferSize);
    if (cp != Compression.None)
      r = cp.decompressor(r);
    if (seekable)
    {
      // The index file uses the data file's flags and buffer size; the comparator is passed only
      // to the block reader.
      ByteReader ri = fs.openFile(filepath+".idx", flags, bufferSize);
      return new BlockIStream(ri, r, cmp);
    }
    else
      return new BRIStream(r);
  }

  public static final FPIStream build(WormFS fs, String filepath, EnumSet<Access> flags, Compression cp) throws Exception
  {
    // Shorter overloads default to buffer size -1, not seekable and no comparator.
    return build(fs, filepath, flags, -1, false, null, cp);
  }

  public static final FPIStream build(WormFS fs, String filepath, EnumSet<Access> flags) throws Exception
  {
    return build(fs, filepath, flags, -1L, false, null, Compression.None);
  }

  public static final FPIStream build(WormFS fs, String filepath, EnumSet<Access> flags, long bufferSize, Compression cp) throws Exception
  {
    return build(fs, filepath, flags, bufferSize, false, null, cp);
  }

  public static final FPIStream build(WormFS fs, String filepath, EnumSet<Access> flags, long bufferSize) throws Exception
  {
    return build(fs, filepath, flags, bufferSize, Compression.None);
  }

  public static final FPIStream build(WormFS fs, String filepath, long bufferSize) throws Exception
  {
    return build(fs, filepath, ByteReader.DefaultFlags, bufferSize, Compression.None);
  }

  public static final FPIStream build(WormFS fs, String filepath, Compression cp) throws Exception
  {
    return build(fs, filepath, ByteReader.DefaultFlags, -1L, cp);
  }

  public static final FPIStream build(WormFS fs, String filepath) throws Exception
  {
    return build(fs, filepath, ByteReader.DefaultFlags);
  }
}
