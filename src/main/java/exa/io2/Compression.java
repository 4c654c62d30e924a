/*
 * Maps each compression format to its reader and writer filter classes. compressor() and
 * decompressor() create these filters through reflection. Each looks up the matching constructor
 * on first use and caches it on the enum constant. Any failure makes them return null instead of
 * throwing.
 */
package exa.io2;

import com.dalvaza.gni.GNI;

import java.lang.reflect.Constructor;

public enum Compression
{
  /**
   * None uses the empty constructor, so its classes stay null. Its compressor and decompressor
   * calls fail inside the try and return null.
   */
  None, GZip(GZipReader.class, GZipWriter.class), Deflate(DeflateReader.class, DeflateWriter.class),
  BZip2(BZip2Reader.class, BZip2Writer.class), FastLZ(FastLZReader.class, FastLZWriter.class),
  LZ4(LZ4Reader.class, LZ4Writer.class);

  static {
    System.loadLibrary(GNI.getLibraryName("exa.io2"));
  }

  Compression() {}
  Compression(Class<? extends InputFilter> decomp, Class<? extends OutputFilter> comp) {
    this.readerClass = decomp;
    this.writerClass = comp;
  }

  public enum Level {
    /**
     * These numbers reach the native compressor as Level.val. For example, Normal passes 6.
     */
    Store(0), Fast(1), Normal(6), Best(9);
    final int val;
    Level(int val) { this.val = val; }
  }

  public OutputFilter compressor(ByteWriter wr, Level level, boolean withCRC) {
    try {
      // Looks up the (ByteWriter, Level, boolean) constructor once per constant. Boolean.TYPE
      // matches the primitive boolean parameter that CompressionWriter subclasses declare.
      if (this.writerCons == null) this.writerCons = this.writerClass.getConstructor(ByteWriter.class, Level.class, Boolean.TYPE);
      return this.writerCons.newInstance(wr, level, Boolean.valueOf(withCRC));
    } catch (Exception e) { }
    // Reached when any exception occurs, whether from the lookup, instantiation or the constructor
    // itself.
    return null;
  }
  /**
   * Defaults withCRC to true. The next overloads default the level to Normal.
   */
  public OutputFilter compressor(ByteWriter wr, Level level) { return this.compressor(wr, level, true); }
  public OutputFilter compressor(ByteWriter wr, boolean withCRC) { return this.compressor(wr, Level.Normal, withCRC); }
  public OutputFilter compressor(ByteWriter wr) { return this.compressor(wr, Level.Normal, true); }
  public InputFilter decompressor(ByteReader rd) {
    try {
      // Looks up and caches the single ByteReader constructor of the reader class.
      if (this.readerCons == null) this.readerCons = this.readerClass.getConstructor(ByteReader.class);
      return this.readerCons.newInstance(rd);
    } catch (Exception e) { }
    return null;
  }

  private Class<? extends InputFilter> readerClass;
  private Constructor<? extends InputFilter> readerCons;
  private Class<? extends OutputFilter> writerClass;
  private Constructor<? extends OutputFilter> writerCons;
}
