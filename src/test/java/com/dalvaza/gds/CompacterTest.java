/*
 * Runs a Compacter over one GDS table wrapped as a Compactable. The Compacter asks the Compactable
 * to describe its data structures in onBeforeCompact, then calls doCompact with what it chose to
 * compact, and reports the outcome through onAfterCompact. The test writes two one-generation
 * slots, the second deleting the first one's key. It checks that the arity policy merges them into
 * one slot with the deletion applied.
 */
package com.dalvaza.gds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvaza.gds.policy.ArityCompactPolicy;
import com.dalvaza.gds.policy.NoFullCompactPolicy;

import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSAtom;
import exa.io2.fs.WormFSFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompacterTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** A table as a Compacter.Compactable: its slots are the spans, a compaction is Table.compact. */
  static class TableCompactable implements Compacter.Compactable {
    final Table table;
    /**
     * Set by onAfterCompact and read by the test only after the compacter has shut down.
     */
    Compacter.CompactionResult result;
    TableCompactable(Table table) { this.table = table; }

    /**
     * Each live slot becomes a SlotSpan over its generations from..to, all under the single
     * structure name t.
     */
    @Override public void onBeforeCompact(List<Compacter.CompactableDataStructure> dsList) throws Exception {
      List<SlotSpan> spans = new ArrayList<>();
      for (Gens g : table.listSlots(false)) spans.add(new SlotSpan(g.from, g.to, 1));
      dsList.add(new Compacter.CompactableDataStructure("t", spans));
    }

    @Override public Compacter.CompactedDataStructures doCompact(Compacter.ToCompactDataStructures ds) throws Exception {
      ToCompactDataStructure c = ds.ds.get(0);
      // Only the first structure is compacted. The final flag is true only for a span starting at
      // generation 0, and with it, as GDSTest also checks, the compacted slot keeps no deleted
      // keys.
      WormFSAtom atom = table.compact((int) c.firstGen, (int) c.lastGen, SlotParams.dataDeleted(StorageParams.strBTree(100, 16, 10), c.firstGen == 0));
      // Returns the compacted atom together with the span of generations it replaces.
      return new Compacter.CompactedDataStructures(Collections.singletonList(atom), Collections.<String>emptyList(), new SlotSpan(c.firstGen, c.lastGen));
    }

    @Override public void onAfterCompact(Compacter.CompactionResult result) { this.result = result; }
  }

  @Test public void arityPolicyCompactsTheSlotsOfATable() throws Exception {
    WormFS fs = WormFSFactory.get(tmp.getRoot().toURI(), false);
    Table table = new GDS(fs, "g").getTable("t");
    for (int gen = 0; gen < 2; gen++) {
      SlotBuilder sb = table.newSlot(gen);
      sb.appendKV(("k" + gen).getBytes(), "v".getBytes());
      // Generation 1 adds k1 and deletes k0, so after compaction one key remains and no deletion.
      if (gen == 1) sb.deleteKey("k0".getBytes());
      fs.commitAtoms(new WormFSAtom[] {sb});
    }
    TableCompactable compactable = new TableCompactable(table);
    // Arity 2 is what lets these two slots be merged in one run; the compacter runs with 1 as its
    // third argument.
    Compacter compacter = new Compacter(fs, "compacter-test", 1, new ArityCompactPolicy(2, Long.MAX_VALUE), NoFullCompactPolicy.INSTANCE,
        Collections.<Compacter.Compactable>singletonList(compactable));
    assertTrue(compacter.tryCompact());
    // Waits for the compaction to finish, so result is set before the assertions read it.
    compacter.shutdownAndAwaitTermination(10);
    assertTrue(compactable.result.success);
    Gens[] slots = table.listSlots(false);
    // One live slot remains, and it reaches generation 1.
    assertEquals(1, slots.length);
    assertEquals(1, slots[0].to);
    assertEquals(1, table.addedCount(0, 1));
    assertEquals(0, table.deletedCount(0, 1));
    fs.close();
  }
}
