/*
 * Round-trips data through each compression method and checks the compressed sizes, interoperation
 * with java.util.zip, the long-range LCS stage, the low-level decompressors and the detection of
 * corrupt input. compress feeds every format two writes with a flush between them, and
 * decompressor picks the matching reader, where a null method means the LCS format.
 */
package exa.io2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class CompressionTest {
  static byte[] random(int n, long seed) {
    byte[] b = new byte[n];
    new Random(seed).nextBytes(b);
    return b;
  }

  static byte[] repetitive(int n) {
    byte[] b = new byte[n];
    // Six bytes repeat with every byte shifted by 0, 1 or 2 according to i / 5000 % 3. At i =
    // 5000, i % 6 is 2, so the byte is 'c' + 1 = 'd'.
    for (int i = 0; i < n; i++) b[i] = (byte) ("abcabd".charAt(i % 6) + i / 5000 % 3);
    return b;
  }

  static byte[] readAll(InputStream is) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] b = new byte[3000];
    // The loop ends on 0 or -1 from read.
    for (int n; (n = is.read(b)) > 0;) bos.write(b, 0, n);
    is.close();
    return bos.toByteArray();
  }

  /** Compresses through a filter writer over a Java stream. */
  static byte[] compress(byte[] data, Compression c, Compression lcsMethod) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ByteWriter bw = ByteWriter.fromStream(bos);
    // A non-null lcsMethod selects LCSWriter with that method as its second stage. Otherwise c's
    // own compressor is used, with the last argument false only for Deflate.
    OutputFilter w = lcsMethod != null ? new LCSWriter(bw, LCSFingerPrintSize.NORMAL, lcsMethod, Compression.Level.Normal)
                                       : c.compressor(bw, Compression.Level.Normal, c != Compression.Deflate);
    // The first 1000 bytes, a flush and then the rest from offset 1000 make each format cope with
    // a flush in the middle of the stream.
    w.writeBytes(data, 0, 1000);
    w.flush();
    w.writeBytes(data, 1000);
    w.close();
    return bos.toByteArray();
  }

  static InputFilter decompressor(byte[] packed, Compression c) {
    ByteReader br = ByteReader.fromArray(packed);
    return c != null ? c.decompressor(br) : new LCSReader(br);
  }

  @Test
  public void eachMethodRoundTripsThroughFiltersAndStreams() throws Exception {
    Compression[] methods = {Compression.GZip, Compression.Deflate, Compression.BZip2, Compression.FastLZ, Compression.LZ4, null};
    for (byte[] data : new byte[][] {repetitive(300000), random(200000, 2)}) {
      for (Compression c : methods) {
        // A null entry in methods stands for LCS with LZ4 as the second stage.
        byte[] packed = compress(data, c, c == null ? Compression.LZ4 : null);
        // Positions 1 and 7 both hold 'b' in the repetitive input (7 % 6 == 1), and that input
        // must shrink below a tenth of its size.
        if (data[7] == data[1]) assertTrue(c + " compresses", packed.length < data.length / 10);
        assertArrayEquals(String.valueOf(c), data, readAll(decompressor(packed, c).stream()));
      }
      OutputStream[] streams = new OutputStream[3];
      ByteArrayOutputStream[] sinks = new ByteArrayOutputStream[3];
      for (int i = 0; i < 3; i++) sinks[i] = new ByteArrayOutputStream();
      streams[0] = new LZ4OutputStream(sinks[0]);
      streams[1] = new FastLZOutputStream(sinks[1]);
      streams[2] = new LCSOutputStream(sinks[2]);
      // close flushes the last block, so the sinks are read only after the loop.
      for (OutputStream os : streams) {
        os.write(data);
        os.close();
      }
      assertArrayEquals(data, readAll(new LZ4InputStream(new ByteArrayInputStream(sinks[0].toByteArray()))));
      assertArrayEquals(data, readAll(new FastLZInputStream(new ByteArrayInputStream(sinks[1].toByteArray()))));
      assertArrayEquals(data, readAll(new LCSInputStream(new ByteArrayInputStream(sinks[2].toByteArray()))));
    }
  }

  @Test
  public void gzipInteroperatesWithJavaUtilZip() throws Exception {
    byte[] data = repetitive(100000);
    assertArrayEquals(data, readAll(new GZIPInputStream(new ByteArrayInputStream(compress(data, Compression.GZip, null)))));
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    GZIPOutputStream gz = new GZIPOutputStream(bos);
    gz.write(data);
    gz.close();
    assertArrayEquals(data, readAll(decompressor(bos.toByteArray(), Compression.GZip).stream()));
  }

  @Test
  public void lcsFindsRepeatsFarApart() throws Exception {
    // The data is a, then b, then 250000 bytes of a from offset 1000, so the repeat begins 400000
    // bytes after its source. Random bytes do not shrink on their own, so only the long-range
    // stage can save the 200000 bytes the assertion asks for.
    byte[] a = random(300000, 3), b = random(100000, 4);
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    data.write(a);
    data.write(b);
    data.write(a, 1000, 250000);
    byte[] raw = data.toByteArray();
    for (Compression second : new Compression[] {Compression.FastLZ, Compression.GZip}) {
      byte[] lcs = compress(raw, null, second), plain = compress(raw, second, null);
      assertTrue(second + ": " + lcs.length + " < " + plain.length, lcs.length < plain.length - 200000);
      assertArrayEquals(raw, readAll(decompressor(lcs, null).stream()));
    }
  }

  @Test
  public void directDecompressorsReadWhatTheWritersProduce() throws Exception {
    byte[] data = repetitive(50000);
    FastLZDecompressor f = new FastLZDecompressor();
    byte[] packed = compress(data, Compression.FastLZ, null);
    f.setInput(packed, 0, packed.length);
    byte[] out = new byte[data.length];
    int n = 0;
    while (!f.finished()) n += f.decompress(out, n, out.length - n);
    assertArrayEquals(data, out);

    LCSDecompressor l = new LCSDecompressor();
    // Compression.None leaves LCS without a second stage.
    packed = compress(data, null, Compression.None);
    l.setInput(packed, 0, packed.length);
    n = 0;
    while (!l.finished()) n += l.decompress(out, n, out.length - n);
    assertArrayEquals(data, out);
  }

  @Test
  public void corruptInputThrowsIOException() throws Exception {
    byte[] data = repetitive(20000);
    for (Compression c : new Compression[] {Compression.GZip, Compression.BZip2, Compression.FastLZ, Compression.LZ4, null}) {
      byte[] packed = compress(data, c, c == null ? Compression.FastLZ : null);
      // Every seventh byte from offset 20 on is flipped with 0x55, and each format must report an
      // IOException rather than return data.
      for (int i = 20; i < packed.length; i += 7) packed[i] ^= 0x55;
      try {
        readAll(decompressor(packed, c).stream());
        fail(c + " read corrupt data");
      } catch (IOException expected) {
      }
    }
  }
}
