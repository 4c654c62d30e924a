/*
 * Base for record output streams whose writing is done by native code: callers append atoms,
 * key/value pairs, deletion markers or a whole input stream. The build methods create the file
 * through WormFS and return a stream that can be committed. An uncompressed seekable build also
 * creates a sibling ".idx" file and writes in blocks; a non-seekable build wraps a sequential
 * writer, through a compressor when one is set.
 */
package exa.io2.atom;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

import exa.io2.Access;
import exa.io2.ByteWriter;
import exa.io2.Compression;
import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSWriter;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.util.EnumSet;

public abstract class FPOStream extends GNINativeObject   implements Flushable, Closeable
{

  private final native void appendKV(byte[] key, int ks,  byte[] value, int vs) throws IOException;
  public final void appendKV(byte[] key, byte[] value) throws IOException
  {
    appendKV(key, key.length, value, value.length);
  }
  public final void appendKV(KV kv) throws IOException
  {
    // Uses the recorded lengths rather than the array lengths, so only keyLen and valueLen bytes
    // are written from buffers that may be larger.
    appendKV(kv.key, kv.keyLen, kv.value, kv.valueLen);
  }
  public final native void deleteKey(byte[] key) throws IOException;
  public final native void appendAtom(byte[] atom) throws IOException;
  public final native long appendStream(FPIStream istream) throws IOException;

  @Override public void close() throws IOException
  {
    nativeFinalize();
  }

  /**
   * Empty at this level, so flushing a stream that does not override it has no effect.
   */
  @Override public void flush() throws IOException
  {
  }

  static {
      System.loadLibrary(GNI.getLibraryName("exa.io2.atom"));
  }

  public static final WFSOStream build(WormFS fs, String filepath, EnumSet<Access> flags, long bufferSize, Compression cp) throws Exception
  {
    // Not seekable, so the blockSize of 0 is never used.
    return build(fs, filepath, flags, bufferSize, false, 0, cp);
  }

  public static final WFSOStream build(WormFS fs, String filepath, EnumSet<Access> flags, long bufferSize, boolean seekable, int blockSize, Compression cp) throws Exception
  {
    WormFSWriter file = fs.newFile(filepath, flags, bufferSize);
    if (cp != Compression.None)
    {
      if (seekable)
        throw new RuntimeException("Not yet");
      else
      {
        ByteWriter w = file.writer();
        return new BWWFSOStream(fs, file, cp.compressor(w));
      }
    }
    else
    {
      // A seekable uncompressed stream gets a companion index file with the same flags and buffer
      // size.
      if (seekable)
      {
        WormFSWriter wi = fs.newFile(filepath+".idx", flags, bufferSize);
        return new BlockOStream(fs, wi, file, blockSize);
      }
      else
        return new BWWFSOStream(fs, file, null);
    }
  }

  public static final WFSOStream build(WormFS fs, String filepath, EnumSet<Access> flags) throws Exception
  {
    // Buffer size -1 is the default when none is given.
    return build(fs, filepath, flags, -1L, Compression.None);
  }

  public static final WFSOStream build(WormFS fs, String filepath, EnumSet<Access> flags, long bufferSize) throws Exception
  {
    return build(fs, filepath, flags, bufferSize, Compression.None);
  }

  public static final WFSOStream build(WormFS fs, String filepath, EnumSet<Access> flags, Compression cp) throws Exception
  {
    return build(fs, filepath, flags, -1L, cp);
  }

  public static final WFSOStream build(WormFS fs, String filepath) throws Exception
  {
    return build(fs, filepath, ByteWriter.DefaultFlags);
  }

  public static final WFSOStream build(WormFS fs, String filepath, long bufferSize) throws Exception
  {
    return build(fs, filepath, ByteWriter.DefaultFlags, bufferSize);
  }

  public static final WFSOStream build(WormFS fs, String filepath, Compression cp) throws Exception
  {
    return build(fs, filepath, ByteWriter.DefaultFlags, cp);
  }
}
