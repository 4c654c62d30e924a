/*
 * Tests an automaton that maps each word of a sorted set to its rank, starting at 1, and back. The
 * builder takes words one at a time through a reusable SharedBuffer and writes the automaton to a
 * file on close. The reader is then built over the bytes of that file. Checks cover hash and
 * unhash for every word, 0 for absent keys, prefix enumeration, and the builder refusing words
 * that are out of order or repeated.
 */
package com.dalvaza.ds.fsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalvaza.util.buffer.ByteBufferFactory;
import com.dalvaza.util.buffer.IByteBuffer;
import com.dalvaza.util.buffer.SharedBuffer;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

public class HashAutomatonTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  // Sorted byte order; odd and even lengths, a trailing zero byte, shared suffixes.
  private static final String[] WORDS = {"a", "ab", "ab\0", "abc", "b", "bc", "bcd", "c", "ca", "cab", "zabc", "à", "été"};

  private static SharedBuffer sharedBuffer() {
    return new SharedBuffer(64);
  }

  private static boolean insert(HashAutomatonBuilder b, SharedBuffer sb, String word) {
    // Clearing and then flipping sets the position to 0 and the limit to this word's length, so
    // the builder never sees bytes left from a longer earlier word.
    sb.getByteBuffer().clear();
    sb.getByteBuffer().put(word.getBytes(StandardCharsets.UTF_8)).flip();
    return b.insert(sb);
  }

  private static IByteBuffer key(String word) {
    return ByteBufferFactory.newUnsafeByteBuffer(word.getBytes(StandardCharsets.UTF_8));
  }

  private static String text(IByteBuffer b) {
    byte[] out = new byte[(int) b.getLength()];
    for (int i = 0; i < out.length; i++) out[i] = b.get(i);
    return new String(out, StandardCharsets.UTF_8);
  }

  @Test
  public void builtAutomatonHashesEachWordToItsRank() throws Exception {
    SharedBuffer sb = sharedBuffer();
    String path = tmp.getRoot() + "/fsm";
    HashAutomatonBuilder b = new HashAutomatonBuilder(path);
    for (String w : WORDS) assertTrue(w, insert(b, sb, w));
    assertEquals(WORDS.length, b.wc());
    assertTrue(b.memoryFootprint() > 0);
    assertTrue(b.error(), b.close());
    b.destroy();
    sb.destroy();

    HashAutomaton fsm = new HashAutomaton(ByteBufferFactory.newUnsafeByteBuffer(Files.readAllBytes(Paths.get(path))));
    assertEquals(WORDS.length, fsm.size());
    for (int i = 0; i < WORDS.length; i++) {
      // Ranks start at 1, so "a" hashes to 1 and "été" to 13. The value 0 is kept for absent keys,
      // as the next loop checks.
      assertEquals(WORDS[i], i + 1, fsm.hash(key(WORDS[i])));
      assertEquals(WORDS[i], text(fsm.unhash(i + 1)));
    }
    for (String absent : new String[] {"", "abd", "ca\0", "bcde", "d"}) assertEquals(absent, 0, fsm.hash(key(absent)));

    List<String> prefixed = new ArrayList<>();
    for (Object2LongMap.Entry<IByteBuffer> e : fsm.prefixEntrySet(key("bc"))) prefixed.add(text(e.getKey()) + e.getLongValue());
    // "bc" and "bcd" are the sixth and seventh words, so prefix entries carry the same ranks that
    // hash gives.
    assertEquals(Arrays.asList("bc6", "bcd7"), prefixed);
    assertEquals(2, fsm.prefixEntrySet(key("bc")).size());

    // Entries kept after the iteration keep their keys; a one-byte prefix reaches the last transitions of the root.
    List<String> kept = new ArrayList<>();
    // slice(0, 1) keeps only the first UTF-8 byte of "é", which "à" and "été" share, so both
    // match. Copying the entries into a list before reading their keys checks that each entry
    // keeps its own key.
    for (Object2LongMap.Entry<IByteBuffer> e : new ArrayList<>(fsm.prefixEntrySet(key("é").slice(0, 1)))) kept.add(text(e.getKey()));
    assertEquals(Arrays.asList("à", "été"), kept);
  }

  @Test
  public void keysOutOfOrderAreRefused() {
    SharedBuffer sb = sharedBuffer();
    HashAutomatonBuilder b = new HashAutomatonBuilder(tmp.getRoot() + "/fsm");
    assertTrue(insert(b, sb, "b"));
    assertFalse(insert(b, sb, "a"));
    // A repeat of the last word is refused like a smaller one. wc stays at 1, and close still
    // succeeds with the one accepted word.
    assertFalse(insert(b, sb, "b"));
    assertNotNull(b.error());
    assertEquals(1, b.wc());
    assertTrue(b.close());
    b.destroy();
    sb.destroy();
  }
}
