/*
 * Read-only Map over a hash automaton. The automaton maps each key to a number, and 0 means the
 * key is absent. That number selects the key's value in a payload buffer. With an index buffer,
 * each value is the slice between two consecutive 8-byte little-endian offsets. Without one,
 * values are fixed records of valueLength bytes. Without a payload, get returns null even for
 * present keys. Iteration walks the automaton's entry set and pairs each key with the payload
 * slice for its number.
 */
package com.dalvaza.gds.storage;

import com.dalvaza.ds.fsm.HashAutomaton;
import com.dalvaza.util.buffer.IByteBuffer;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FSM extends AbstractMap<IByteBuffer, IByteBuffer> {

  @Nonnull private final HashAutomaton hashAutomaton;
  /**
   * When null, getPayload reads fixed-length records instead of offsets.
   */
  @Nullable private final IByteBuffer index;
  @Nullable private final IByteBuffer payload;
  private final int valueLength;

  public FSM(@Nonnull IByteBuffer dfa,
             @Nullable IByteBuffer index,
             @Nullable IByteBuffer payload,
             int valueLength) {
    this.hashAutomaton = new HashAutomaton(dfa);
    this.index = index;
    this.payload = payload;
    this.valueLength = valueLength;
  }

  /**
   * Hands rand and the result buffer to the automaton's unhash and returns its result.
   */
  public IByteBuffer getRandomKey(@Nonnull HashAutomaton.GrowableResultBuffer buffer, long rand) {
    return hashAutomaton.unhash(buffer, rand);
  }

  private IByteBuffer getPayload(long hash) {
    if (payload == null) {
      return null;
    }

    // Entry n sits at byte n*8. Example: hash 3 reads the offsets at bytes 24 and 32, and the
    // value spans from the first offset up to the second.
    if (index != null) {
      final long offset = index.getLongLE((hash * 64) / 8);
      final long nextOffset = index.getLongLE(((hash + 1) * 64) / 8);

      return payload.slice(offset, nextOffset - offset);
    } else {
      // Hashes start at 1, so hash 1 reads the record at byte 0. Example: hash 3 with valueLength
      // 16 reads bytes 32 to 47.
      return payload.slice((hash - 1) * valueLength, valueLength);
    }
  }

  @Override
  public boolean containsKey(Object key) {
    // Keys that are not IByteBuffer return false instead of throwing.
    if (key == null || !(key instanceof IByteBuffer)) {
      return false;
    }
    return hashAutomaton.hash((IByteBuffer) key) != 0;
  }

  @Override
  public IByteBuffer get(Object key) {
    if (key == null || !(key instanceof IByteBuffer)) {
      return null;
    }
    final long hash = hashAutomaton.hash((IByteBuffer) key);
    // A hash of 0 means the key is absent. The result is then null, the same as a present key when
    // there is no payload, so use containsKey to test membership.
    if (hash == 0) {
      return null;
    }
    return getPayload(hash);
  }

  /**
   * AbstractMap builds size, isEmpty, keySet and values on this set, so FSM.size() reports the
   * automaton's size. A new view is created on each call.
   */
  @Override
  public Set<Entry<IByteBuffer, IByteBuffer>> entrySet() {
    return new EntrySet();
  }

  /**
   * Immutable key/value pair built by the iterator; the value is the payload slice for the key.
   */
  private class FSMEntry implements Entry<IByteBuffer, IByteBuffer> {

    @Nonnull private final IByteBuffer key;
    @Nonnull private final IByteBuffer value;

    public FSMEntry(@Nonnull IByteBuffer key,
                    @Nonnull IByteBuffer value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public IByteBuffer getKey() {
      return key;
    }

    @Override
    public IByteBuffer getValue() {
      return value;
    }

    @Override
    public IByteBuffer setValue(@Nonnull IByteBuffer value) {
      // Entries can't be changed, because the map has no write path.
      throw new RuntimeException("Unimplemented operation");
    }

  }

  private class EntrySet extends AbstractSet<Entry<IByteBuffer, IByteBuffer>> {

    @Override
    public Iterator<Entry<IByteBuffer, IByteBuffer>> iterator() {
      return new EntrySetIterator();
    }

    @Override
    public int size() {
      return hashAutomaton.size();
    }

    @Override
    public boolean contains(Object o) {
      if (o == null || !(o instanceof Entry)) {
        return false;
      }
      Entry<?, ?> entry = (Entry) o;

      final Object key = entry.getKey();
      if (key == null || !(key instanceof IByteBuffer)) {
        return false;
      }

      // Uses the same hash-to-payload lookup as get, and requires that the entry's value equals
      // the stored slice.
      final long hash = hashAutomaton.hash((IByteBuffer) key);
      if (hash == 0) {
        return false;
      }

      return entry.getValue().equals(getPayload(hash));
    }

  }

  private class EntrySetIterator implements Iterator<Entry<IByteBuffer, IByteBuffer>> {

    /**
     * Each EntrySetIterator opens its own automaton iterator, so several iterations can run
     * independently.
     */
    @Nonnull
    private ObjectIterator<Object2LongMap.Entry<IByteBuffer>> automatonIterator
        = hashAutomaton.object2LongEntrySet().iterator();

    @Override
    public boolean hasNext() {
      return automatonIterator.hasNext();
    }

    @Override
    public Map.Entry<IByteBuffer, IByteBuffer> next() {
      final Object2LongMap.Entry<IByteBuffer> automatonEntry
          = automatonIterator.next();
      final IByteBuffer key = automatonEntry.getKey();
      // The automaton's long value is the same number that get computes for this key.
      final long hash = automatonEntry.getLongValue();
      final IByteBuffer value = getPayload(hash);

      return new FSMEntry(key, value);
    }
  }

}
