package com.dalvaza.ds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UBADictionaryTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static void fill(UBADictionary d) {
    d.setEntry("plan", "p");
    d.setEntry("planet", new byte[] {1, 2});
    d.setEntry("plane", "été");
    d.setEntry("tree", "t");
    d.setEntry(42L, new byte[] {4});
  }

  @Test
  public void eachDictionaryStoresByStringAndFingerprint() {
    for (UBADictionary d : new UBADictionary[] {new UBAMap(), new UBATrie(), new UBATST()}) {
      fill(d);
      assertEquals("été", d.getEntryString("plane"));
      assertArrayEquals(new byte[] {1, 2}, d.getEntry("planet"));
      assertArrayEquals(new byte[] {4}, d.getEntry(42L));
      assertNull(d.getEntry(43L));
      assertNull(d.getEntry("pla"));
      assertTrue(d.delEntry("plan"));
      assertFalse(d.delEntry("plan"));
      assertTrue(d.delEntry(42L));
      assertNull(d.getEntry("plan"));
      d.clear();
      assertNull(d.getEntry("tree"));
      d.close();
    }
  }

  private static List<String> keys(UBAPrefixTrieIterator it) {
    List<String> out = new ArrayList<>();
    while (it.next()) out.add(it.getKeyString() + "=" + it.getValueString());
    return out;
  }

  @Test
  public void prefixIteratorsGiveTheKeysInOrder() {
    UBATrie trie = new UBATrie();
    fill(trie);
    assertEquals(List.of("plan=p", "plane=été", "planet=\u0001\u0002"), keys(new UBAPrefixTrieIterator(trie, "plan")));
    UBATST tst = new UBATST();
    fill(tst);
    UBAPrefixTSTIterator it = new UBAPrefixTSTIterator(tst, "t");
    assertTrue(it.next());
    assertArrayEquals("tree".getBytes(StandardCharsets.UTF_8), it.getKey());
    assertArrayEquals("t".getBytes(StandardCharsets.UTF_8), it.getValue());
    assertFalse(it.next());
    assertFalse(new UBAPrefixTSTIterator(tst, "x").next());
  }

  @Test
  public void compiledTrieReadsBackFromFileAndBytes() throws Exception {
    UBATrie trie = new UBATrie();
    fill(trie);
    String path = tmp.getRoot() + "/trie";
    trie.compile(path);
    for (UBADeserializedTrieData data : new UBADeserializedTrieData[] {
        new UBADeserializedTrieData(path), new UBADeserializedTrieData(Files.readAllBytes(Paths.get(path)))}) {
      UBADeserializedTrie t = new UBADeserializedTrie(data);
      assertEquals("été", t.getEntryString("plane"));
      assertArrayEquals(new byte[] {4}, t.getEntry(42L));
      assertNull(t.getEntry("plans"));
      UBADeserializedTrieIterator it = new UBADeserializedTrieIterator(data);
      List<String> seen = new ArrayList<>();
      while (it.next()) seen.add(it.getKeyString());
      assertEquals(List.of("plan", "plane", "planet", "tree"), seen.subList(1, 5));
    }
  }

  @Test
  public void approximateMatchWeighsEachEdit() {
    UBATST tst = new UBATST();
    for (String w : new String[] {"plan", "plane", "planet", "clan", "été"}) tst.setEntry(w, w);
    UBAMatch[] m = tst.getEntryApprox("plna", 3);
    assertEquals(1, m.length);
    assertEquals("plan", m[0].key);
    assertEquals(1f, m[0].distance, 0f);
    // A cheap missing letter: "plan" then "plane" (one letter more) within alpha = 2.
    m = tst.getEntryApprox("plan", 5, 2f, 0.5f, 1, 1, 1);
    assertEquals("plan", m[0].key);
    assertEquals(0f, m[0].distance, 0f);
    // Accents cost gamma, other letters delta.
    m = tst.getEntryApprox("ete", 1, 1, 1, 0.25f, 1, 1);
    assertEquals("été", m[0].key);
    assertEquals(0.5f, m[0].distance, 1e-6f);
    tst.compile(tmp.getRoot() + "/tst");
    m = new UBADeserializedTrie(new UBADeserializedTrieData(tmp.getRoot() + "/tst")).getEntryApprox("clane", 2, 1.5f);
    assertEquals("clan", m[0].key);
    assertEquals("plane", m[1].key);
  }

  @Test
  public void byteTrieFallsBackToItsDefault() {
    UByteTrie t = new UByteTrie((byte) -1);
    t.setEntry("a", (byte) 7);
    t.setEntry(9L, (byte) 3);
    assertEquals(7, t.getEntry("a"));
    assertEquals(3, t.getEntry(9L));
    assertEquals(-1, t.getEntry("b"));
    t.clear();
    assertEquals(-1, t.getFP(9L));
    t.close();
  }
}
