/*
 * Exercises byte-level I/O: writers and readers over files, Java streams and arrays, a reader
 * capped to a chunk, INI files and the character codecs. Each test writes with one side and reads
 * back with the matching reader, so the read calls must mirror the write calls in the same order
 * and with the same widths.
 */
package exa.io2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ByteIOTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void fileWrittenWithEachKindOfWriteReadsBack() throws Exception {
    String path = tmp.getRoot() + "/f";
    ByteWriter w = new FileByteWriter(path, EnumSet.of(Access.Create, Access.Write, Access.Reset), 16);
    // The little-endian int is stored as bytes 4, 3, 2, 1. The big-endian one that follows would
    // be 1, 2, 3, 4, but it is overwritten after the seek.
    w.writeLEInt(0x01020304);
    w.writeBEInt(0x01020304);
    w.writeCELong(-5L);
    w.writeLEDouble(2.5);
    w.writeBEFloat(-1.25f);
    w.writeBEShort((short) -2);
    w.writePaddedBEInt(0x0A0B0C, 3);
    w.writePaddedLELong(-1L, 10);
    w.writeBEArrayInt(new int[] {1, -1, 1 << 30});
    w.writeLEArrayDouble(new double[] {0.5, -3});
    // writeRefInt returns the number of bytes it used: 127 fits in one, while 128 needs two.
    assertEquals(1, w.writeRefInt(127));
    assertEquals(2, w.writeRefInt(128));
    w.writeRefLong(Long.MIN_VALUE);
    assertEquals(1, w.writeSignedRefInt(-1));
    w.writeSignedRefLong(Long.MIN_VALUE);
    // The end offset is taken before seeking back, so the file length check shows that rewriting
    // at offset 4 does not extend the file.
    long end = w.tell();
    w.seekTo(4);
    w.writeBEInt(7);
    w.close();
    byte[] bytes = Files.readAllBytes(new File(path).toPath());
    assertEquals(end, bytes.length);
    // The first 8 bytes are the little-endian 0x01020304 (4, 3, 2, 1) followed by the big-endian 7
    // (0, 0, 0, 7).
    assertArrayEquals(new byte[] {4, 3, 2, 1, 0, 0, 0, 7}, java.util.Arrays.copyOf(bytes, 8));

    ByteReader r = new FileByteReader(path, 16);
    assertEquals(0x01020304, r.readLEInt());
    // This reads 7, not 0x01020304, because the value was overwritten in place.
    assertEquals(7, r.readBEInt());
    assertEquals(-5L, r.readCELong());
    assertEquals(2.5, r.readLEDouble(), 0);
    assertEquals(-1.25f, r.readBEFloat(), 0);
    assertEquals(-2, r.readBEShort());
    // Padded values must be read back with the same widths used to write them, 3 bytes and 10
    // bytes.
    assertEquals(0x0A0B0C, r.readPaddedBEInt(3));
    assertEquals(-1L, r.readPaddedLELong(10));
    int[] ints = new int[3];
    r.readBEArrayInt(ints);
    assertArrayEquals(new int[] {1, -1, 1 << 30}, ints);
    double[] doubles = new double[2];
    r.readLEArrayDouble(doubles);
    assertArrayEquals(new double[] {0.5, -3}, doubles, 0);
    assertEquals(127, r.readRefInt());
    assertEquals(128, r.readRefInt());
    assertEquals(Long.MIN_VALUE, r.readRefLong());
    assertEquals(-1, r.readSignedRefInt());
    assertEquals(Long.MIN_VALUE, r.readSignedRefLong());
    assertEquals(end, r.tell());
    r.seekTo(1);
    // Offset 1 holds the second byte of the little-endian int, which is 3.
    assertEquals(3, r.readByte());
    assertEquals(0, r.readBytes(new byte[4], 0, 0));
    r.seekTo(end - 2);
    // Only 2 bytes remain after seeking to end - 2, so an 8-byte request returns 2. The next
    // request, at the end, returns 0 rather than -1.
    assertEquals(2, r.readBytes(new byte[8]));
    assertEquals(0, r.readBytes(new byte[8]));
    r.close();
  }

  @Test
  public void fromStreamWorksBothWays() throws Exception {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ByteWriter w = ByteWriter.fromStream(bos);
    byte[] big = new byte[100000];
    new java.util.Random(1).nextBytes(big);
    w.writeBytes(big);
    w.writeLELong(42);
    // The raw stream continues after the buffered writes, so the sink holds the random bytes, 8
    // bytes for the long and this 1 byte.
    OutputStream os = w.stream();
    os.write(9);
    os.close();
    assertEquals(big.length + 9, bos.size());

    ByteReader r = ByteReader.fromStream(new ByteArrayInputStream(bos.toByteArray()));
    byte[] back = new byte[big.length];
    assertEquals(big.length, r.readBytes(back));
    assertArrayEquals(big, back);
    assertEquals(42, r.readLELong());
    InputStream is = r.stream();
    assertEquals(9, is.read());
    assertEquals(-1, is.read());
    is.close();
  }

  @Test
  public void chunkReaderStopsAtItsLimit() throws Exception {
    ChunkReader c = new ChunkReader(ByteReader.fromArray(new byte[] {1, 2, 3, 4, 5, 6}));
    // A chunk of 2 caps reads at 2 bytes. Asking for 10 into the buffer yields 2, and the next
    // read returns 0 even though 4 bytes are left.
    c.setChunk(2);
    DynamicBuffer head = new DynamicBuffer();
    assertEquals(2, c.readBytes(head, 10));
    assertEquals(0, c.readBytes(new byte[4]));
    // Raising the chunk to 10 resumes at the third byte. pipeBytes then copies the remaining 3
    // bytes (4, 5, 6).
    c.setChunk(10);
    assertEquals(3, c.readByte());
    ByteArrayOutputStream rest = new ByteArrayOutputStream();
    assertEquals(3, c.pipeBytes(ByteWriter.fromStream(rest)));
    assertEquals(2, head.length());
    byte[] h = new byte[2];
    head.getReader().readBytes(h);
    assertArrayEquals(new byte[] {1, 2}, h);
    c.close();
  }

  @Test
  public void iniValuesByKeyAndSection() throws Exception {
    String path = tmp.getRoot() + "/structure";
    IniFileWriter w = new IniFileWriter(path);
    w.addStringValue("name", "top");
    // Values added after startSection belong to the section "deleted". A lookup without a section
    // therefore finds no "compression" key and returns null.
    w.startSection("deleted");
    w.addStringValue("compression", "lcs");
    w.addIntegerValue("count", -12);
    w.addFloatValue("ratio", 0.25f);
    w.close();

    IniFileReader r = new IniFileReader(new FileByteReader(path));
    assertEquals("top", r.getStringValue("name"));
    assertEquals("lcs", r.getStringValue("compression", "deleted"));
    assertNull(r.getStringValue("compression"));
    assertEquals(-12, r.getIntegerValue("count", "deleted"));
    assertEquals(0.25f, r.getFloatValue("ratio", "deleted"), 0);
    r.close();
  }

  @Test
  public void utf8AndLatin1ThroughTheCharCodecs() throws Exception {
    for (Encoding enc : new Encoding[] {Encoding.UTF8, Encoding.Latin1}) {
      boolean utf8 = enc == Encoding.UTF8;
      // Latin-1 text stays within U+00FF. The UTF-8 text adds a three-byte euro sign and a
      // surrogate pair that encodes to four bytes.
      String text = utf8 ? "h\u00e9llo \u20ac \ud83d\ude00" : "h\u00e9llo \u00ff";
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      CharWriter cw = enc.charWriter(ByteWriter.fromStream(bos));
      cw.writeLine(text);
      cw.writeString("\u00e0b");
      cw.close();
      // writeLine ends the text with "\n", while writeString adds no terminator.
      byte[] expected = (text + "\n\u00e0b").getBytes(utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
      assertArrayEquals(expected, bos.toByteArray());

      CharReader cr = enc.charReader(ByteReader.fromArray(expected));
      assertEquals(text, cr.readLine());
      assertEquals("\u00e0b", cr.readString());
      // readString consumed everything left, so readLine reports the end with null.
      assertNull(cr.readLine());
      cr.close();
    }
  }

  @Test(expected = FileNotFoundException.class)
  public void missingFileThrows() throws Exception {
    // The constructor alone throws when the file is absent, and no read is needed.
    new FileByteReader(tmp.getRoot() + "/missing");
  }
}
