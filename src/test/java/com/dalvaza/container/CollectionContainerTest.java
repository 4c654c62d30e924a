/*
 * Tests reading archives as collections of items. list walks a container, loads the data of each
 * file item, marks directories with "d:" and other items with "?:", and returns a list whose
 * string form each test compares whole. One test builds a zip in memory and also checks reset,
 * lookup by name and the static type checks. The other reads a tar.gz made by the system tar
 * command and checks that bytes which form no archive are refused.
 */
package com.dalvaza.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CollectionContainerTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static List<String> list(CollectionContainer c) {
    List<String> l = new ArrayList<>();
    for (ContainerItem i : c) {
      // Only items flagged as files carry data, and fetchElement is called first to fill i.data
      // before it is decoded.
      if ((i.flags & ContainerItem.CONTAINER_FLAG_ITEM) != 0) {
        c.fetchElement(i);
        l.add(i.filename + "=" + new String(i.data, StandardCharsets.UTF_8));
      } else {
        l.add(((i.flags & ContainerItem.CONTAINER_FLAG_SUBDIR) != 0 ? "d:" : "?:") + i.filename);
      }
    }
    return l;
  }

  /** A zip in memory: its items with their data, again after a reset, and one item by name. */
  @Test
  public void zip() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(bytes)) {
      z.putNextEntry(new ZipEntry("a.txt"));
      z.write("one".getBytes(StandardCharsets.UTF_8));
      // A name ending in "/" makes a directory entry, which list shows as "d:sub/".
      z.putNextEntry(new ZipEntry("sub/"));
      z.putNextEntry(new ZipEntry("sub/b.txt"));
      z.write("two".getBytes(StandardCharsets.UTF_8));
    }
    CollectionContainer c = new CollectionContainer(new ContainerInput(bytes.toByteArray()), "x.zip");
    assertEquals("[a.txt=one, d:sub/, sub/b.txt=two]", list(c).toString());
    c.resetEnumeration();
    ContainerItem first = c.nextElement(null);
    assertEquals("a.txt", first.filename);
    // size is the uncompressed length: "one" is 3 bytes.
    assertEquals(3, first.size);
    ContainerItem b = c.getElement("sub/b.txt");
    assertEquals("two", new String(b.data, StandardCharsets.UTF_8));
    assertEquals("sub/", c.nextElement(first).filename);  // getElement leaves the enumeration where it was
    c.close();
    assertTrue(CollectionContainer.isFileSupported("x.tar.gz"));
    assertFalse(CollectionContainer.isMimeSupported("text/plain"));
  }

  /** A tar.gz made by tar, read from its file; a file that is no archive is refused. */
  @Test
  public void tarGzAndNoArchive() throws Exception {
    File dir = tmp.newFolder("d");
    new File(dir, "sub").mkdir();
    Files.write(new File(dir, "sub/c.txt").toPath(), "three".getBytes(StandardCharsets.UTF_8));
    File tgz = new File(tmp.getRoot(), "t.tar.gz");
    // -C makes tar store entries relative to dir, so their names start with "sub/" and not with
    // the temporary path.
    Process p = new ProcessBuilder("tar", "czf", tgz.getPath(), "-C", dir.getPath(), "sub").inheritIO().start();
    assertEquals(0, p.waitFor());
    CollectionContainer c = new CollectionContainer(new ContainerInput(tgz));
    assertEquals("[d:sub/, sub/c.txt=three]", list(c).toString());
    // The fourth property names the compression detected from the file's bytes.
    assertEquals("gzip", c.getProps()[3]);
    c.close();
    try {
      // Plain text bytes match no archive format, so the constructor is expected to throw. fail()
      // is only reached if they are accepted.
      new CollectionContainer(new ContainerInput("just some text\n".getBytes(StandardCharsets.UTF_8)));
      fail();
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Unrecognized archive format"));
    }
  }
}
