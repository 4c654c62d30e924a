/*
 * Checks the content-type and encoding detectors on small inputs built in memory or in temporary
 * files: a minimal PDF, an HTML page, French text in several encodings, a generated PNG, random
 * bytes and zero bytes. Further cases cover how a file name or a declared type may refine a
 * detected type, the command-line entry of the encoding detector, finding the namespace of an XML
 * root, and the static MIME tables.
 */
package com.dalvaza.mimedetect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;

import exa.io2.ByteBuffer;

public class MIMEDetectTest {
  /**
   * The accented letters make the UTF-8 and ISO-8859-1 encodings of this text differ, which gives
   * the detectors something to tell apart.
   */
  private static final String FRENCH = "Café crème brûlée, déjà vu, naïve façade. Été à Pâques.\n";
  private static final byte[] PDF = "%PDF-1.4\n1 0 obj\n<< /Type /Catalog >>\nendobj\ntrailer\n<< /Root 1 0 R >>\n%%EOF\n"
      .getBytes(StandardCharsets.US_ASCII);
  private static final byte[] HTML = "<!DOCTYPE html>\n<html><head><title>t</title></head><body><p>Hello</p></body></html>\n"
      .getBytes(StandardCharsets.US_ASCII);

  /**
   * Builds a 4 by 4 PNG; the new buffer is zero-filled, so the image is all black.
   */
  private static byte[] png() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
    return out.toByteArray();
  }

  @Test
  public void detectsTypesAndEncodingsOfContent() throws Exception {
    assertEquals("application/pdf", new BinaryDetector(PDF, null).mime);
    // The .bin name does not change the type detected from the PNG content.
    assertEquals("image/png", new BinaryDetector(png(), "picture.bin").mime);
    BinaryDetector html = new BinaryDetector(HTML, null);
    assertEquals("text/html", html.mime);
    assertEquals("US-ASCII", html.getJavaEncoding());
    BinaryDetector utf8 = new BinaryDetector(FRENCH.getBytes(StandardCharsets.UTF_8), null);
    assertEquals("text/plain", utf8.mime);
    assertEquals("UTF-8", utf8.getJavaEncoding());
    BinaryDetector latin1 = new BinaryDetector(FRENCH.getBytes(StandardCharsets.ISO_8859_1), null);
    // The charset name returned may vary, so the check decodes the bytes with that name and
    // compares the resulting text.
    assertEquals(FRENCH, new String(FRENCH.getBytes(StandardCharsets.ISO_8859_1), latin1.getJavaEncoding()));
    // Binary content gets no encoding at all.
    assertNull(new BinaryDetector(PDF, null).encoding);
  }

  @Test
  public void fileNameAndHintRefineOnlyWhatTheContentAllows() throws Exception {
    File csv = File.createTempFile("data", ".csv");
    try {
      Files.write(csv.toPath(), "a,b\n1,2\n".getBytes(StandardCharsets.US_ASCII));
      ByteBuffer buffer = ByteBuffer.fromFile(csv.getPath());
      // Plain text content with a .csv name is refined to text/csv, which the hierarchy test below
      // treats as derived from text/plain.
      assertEquals("text/csv", new MIMEDetector(buffer, csv.getName()).mime);
      buffer.destroy();
    } finally {
      csv.delete();
    }
    // Neither the .html name nor the text/html hint replaces the PDF type found in the content.
    assertEquals("application/pdf", new MIMEDetector(PDF, "report.html", "text/html").mime);
  }

  @Test
  public void encodingDetectorMainPrintsEachFile() throws Exception {
    File utf8 = File.createTempFile("utf8", ".txt");
    File latin1 = File.createTempFile("latin1", ".txt");
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    try {
      Files.write(utf8.toPath(), FRENCH.getBytes(StandardCharsets.UTF_8));
      Files.write(latin1.toPath(), FRENCH.getBytes(StandardCharsets.ISO_8859_1));
      System.setOut(new PrintStream(printed, true, "UTF-8"));
      EncodingDetector.main(new String[] { utf8.getPath(), latin1.getPath() });
    } finally {
      System.setOut(out);
      utf8.delete();
      latin1.delete();
    }
    // The output is decoded with the same UTF-8 that the replacement PrintStream wrote, and each
    // file gets one line, in argument order.
    String[] lines = printed.toString("UTF-8").split("\n");
    assertEquals(utf8.getPath() + " : UTF-8", lines[0]);
    // Several single-byte Western charsets fit the Latin-1 bytes, so any one of three names is
    // accepted.
    assertTrue(lines[1], lines[1].matches(".* : (ISO-8859-1|WINDOWS-1252|ISO-8859-15)"));
    EncodingDetector detector = new EncodingDetector();
    // Empty input gives null rather than a guess.
    assertNull(detector.detect(new byte[0]));
    detector.close();
  }

  @Test
  public void findsTheNamespaceOfTheRootOrRefuses() throws Exception {
    // Before the root, the input has a byte order mark, an XML declaration, a comment and a
    // DOCTYPE with a > inside a quoted entity value, and the detector has to skip all of them. The
    // a: prefix on the root selects the Atom namespace over the default one.
    XMLNsDetector atom = new XMLNsDetector("\ufeff<?xml version=\"1.0\"?>\n<!-- c -->\n<!DOCTYPE x [ <!ENTITY a \"b>\"> ]>\n"
        + "<a:feed xmlns=\"urn:default\" xmlns:a='http://www.w3.org/2005/Atom'><title/>");
    assertEquals("http://www.w3.org/2005/Atom", atom.getNamespace());
    assertEquals("feed", atom.getRootNode());
    // Each input is refused: one has no markup, one has a root without a namespace, and one has a
    // declaration cut off before its end.
    for (String bad : new String[] { "plain text, no markup", "<html><body/></html>", "<?xml version=\"1.0\"" }) {
      try {
        new XMLNsDetector(bad);
        fail(bad);
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void mimeHierarchyFileNamesAndTypeNames() {
    assertTrue(MIMETools.mimeIsDerived("application/xhtml+xml", "application/xml"));
    assertTrue(MIMETools.mimeIsDerived("text/csv", "text/plain"));
    assertFalse(MIMETools.mimeIsDerived("text/plain", "text/csv"));
    assertEquals("application/pdf", MIMETools.getFilenameMime("/tmp/Report.PDF"));
    assertNull(MIMETools.getFilenameMime("no-extension"));
    assertEquals("HTML", MIMETools.getFileTypeOfMime("text/html"));
    assertEquals("XML", MIMETools.getFileTypeOfMime("application/rss+xml"));
    assertEquals("IMAGE", MIMETools.getFileTypeOfMime("image/png"));
    assertEquals("", MIMETools.getFileTypeOfMime("application/x-unknown-thing"));
  }

  @Test
  public void classifiesFlowsOfBytes() throws Exception {
    assertTrue(new BinaryFlowDetector("plain words\n".getBytes(StandardCharsets.US_ASCII)).isTextAscii());
    BinaryFlowDetector html = new BinaryFlowDetector(HTML);
    assertTrue(html.isText() && html.isHtml);
    assertTrue(new BinaryFlowDetector(FRENCH.getBytes(StandardCharsets.UTF_8)).type == BinaryFlowDetector.TEXT);
    assertTrue(new BinaryFlowDetector(FRENCH.getBytes(StandardCharsets.UTF_16LE)).isTextUnicode());
    assertTrue(new BinaryFlowDetector("日本語のテキストです。".getBytes("Shift_JIS")).isTextFarEast());
    byte[] random = new byte[8192];
    // A fixed seed gives the same random bytes on every run, so the classification is repeatable.
    new Random(1).nextBytes(random);
    assertTrue(new BinaryFlowDetector(random).isRandom());
    assertTrue(new BinaryFlowDetector(png()).isMedia());
    assertTrue(new BinaryFlowDetector(new byte[64]).isBinaryData());
    // The MIME encoder breaks its output into lines, so this input is base64 text with line
    // breaks.
    byte[] base64 = java.util.Base64.getMimeEncoder().encode(random);
    assertTrue(new BinaryFlowDetector(base64).isEncoded());
  }
}
