/*
 * Writes the same small dictionary with each storage family, then reads it back, enumerates it
 * under a prefix and removes it. Keys are 4-byte ids and values 8-byte longs, both big-endian, so
 * ids 1, 2, 3 and 300 map to 10, 20, 30 and 3000. Each family writes under its own base path on
 * one WormFS. The assertions are the same for every family, with the family name in the failure
 * message.
 */
package com.dalvaza.gds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvaza.gds.storage.CompactDictionaryThreadData;
import com.dalvaza.gds.storage.LinearDictionaryThreadData;
import com.dalvaza.util.buffer.ByteBufferFactory;
import com.dalvaza.util.buffer.IByteBuffer;

import exa.io2.atom.KV;
import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSAtom;
import exa.io2.fs.WormFSFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StorageTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * ByteBuffer writes big-endian, so id 300 becomes 00 00 01 2C and sorts after 1, 2 and 3 byte by
   * byte.
   */
  static IByteBuffer id(int id) { return ByteBufferFactory.newByteBuffer(ByteBuffer.allocate(4).putInt(id).array()); }
  static byte[] value(long v) { return ByteBuffer.allocate(8).putLong(v).array(); }

  /** Each structure family: ids 1, 2, 3 and 300 written, 2 deleted, read back and enumerated under a prefix. */
  @Test public void eachFamilyReadsBackWhatItWrote() throws Exception {
    StorageParams[] families = {StorageParams.strBTree(100, 16, 10, "lcs"), StorageParams.trie(100), StorageParams.linear(100, 4, 8),
        StorageParams.island(100, 4, 8), StorageParams.compact(100, 4, 8), StorageParams.fsm(100, 8, 10)};
    WormFS fs = WormFSFactory.get(tmp.getRoot().toURI(), false);
    for (StorageParams params : families) {
      String base = "s/" + params.getType();
      StorageBuilder builder = Storage.create(fs, base, params);
      for (int id : new int[] {1, 2, 3, 300}) builder.appendKV(id(id).asByteArray(), value(id * 10L));
      // Id 2 is deleted after it is written, so it must be absent both on read and in the
      // enumeration.
      builder.deleteKey(id(2).asByteArray());
      fs.commitAtoms(new WormFSAtom[] {builder});
      // Of these families, only COMPACT is recognised as compact from what is on disk.
      assertEquals(params.getType() == StorageParams.Type.COMPACT, StorageParams.isCompact(fs, base));

      StorageReader reader = DictionaryFactory.makeStorageDictionary(fs, base, params, StorageReadParams.mmap(false, false, false));
      StorageReaderTD td = reader.threadData();
      assertArrayEquals(params.getType().toString(), value(3000), td.getEntry(id(300)).asByteArray());
      assertTrue(td.hasEntry(id(1)));
      assertFalse(td.hasEntry(id(2)));
      assertNull(td.getEntry(id(4)));
      // size counts the three live ids: 1, 3 and 300.
      assertEquals(3, td.size());
      // Only the linear and compact readers expose getOffset; both must give 30 for 3.
      if (td instanceof LinearDictionaryThreadData) assertEquals(30, ((LinearDictionaryThreadData) td).getOffset(3));
      if (td instanceof CompactDictionaryThreadData) assertEquals(30, ((CompactDictionaryThreadData) td).getOffset(3));
      td.close();
      reader.close();

      List<Integer> ids = new ArrayList<>();
      // The prefix new byte[3] is 00 00 00. Ids 1 and 3 start with it, 300 (00 00 01 2C) does not,
      // and 2 is deleted, so the enumeration yields only 1 and 3.
      StorageEnumerator e = Storage.enumerate(fs, base, params, StorageEnumParams.mmap(false, false, false, new byte[3], -1, false, false, true, false));
      for (KV kv : e.kvs()) ids.add(ByteBuffer.wrap(kv.key, 0, 4).getInt());
      e.close();
      assertEquals(params.getType().toString(), List.of(1, 3), ids);
      // remove must report success for each family before the next one is written.
      assertTrue(Storage.remove(fs, base, params));
    }
    fs.close();
  }
}
