/*
 * Per-thread lookups for an FSMDictionary. The constructor opens a FileRAM.ThreadData and a byte
 * buffer for the automaton and, when present, for the data and index files, then wraps them in an
 * FSM map. hasEntry, getEntry and size query that map. getRandomKey passes rand to the automaton
 * with a buffer built from keyLength. close must run to release every acquired buffer and handle.
 */
package com.dalvaza.gds.storage;

import com.dalvaza.ds.fsm.HashAutomaton;
import com.dalvaza.gds.StorageReaderTD;
import com.dalvaza.util.buffer.IByteBuffer;

import exa.io2.FileRAM;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FSMDictionaryThreadData extends StorageReaderTD {

  @Nonnull private final int keyLength;
  @Nonnull private final FSM fsm;
  @Nonnull private final FileRAM.ThreadData dfa;
  @Nullable private final FileRAM.ThreadData data;
  @Nullable private final FileRAM.ThreadData index;
  @Nonnull private final IByteBuffer dfaBuffer;
  @Nullable private final IByteBuffer dataBuffer;
  @Nullable private final IByteBuffer indexBuffer;

  private final boolean useJavaImpl = true;

  FSMDictionaryThreadData(@Nonnull FSMDictionary dictionary,
                          int keyLength,
                          @Nonnull FileRAM dfa,
                          @Nullable FileRAM data,
                          @Nullable FileRAM index,
                          int valueLength) {
    super(dictionary);
    try {
      this.keyLength = keyLength;
      this.dfa = dfa.new ThreadData();
      this.dfaBuffer = this.dfa.acquireByteBuffer();
      if (data != null) {
        this.data = data.new ThreadData();
        this.dataBuffer = this.data.acquireByteBuffer();
      } else {
        this.data = null;
        this.dataBuffer = null;
      }
      if (index != null) {
        this.index = index.new ThreadData();
        this.indexBuffer = this.index.acquireByteBuffer();
      } else {
        this.index = null;
        this.indexBuffer = null;
      }
      // The index buffer fills FSM's index slot and the data buffer its payload slot, which is the
      // reverse of this constructor's data-then-index order.
      this.fsm = new FSM(dfaBuffer, indexBuffer, dataBuffer, valueLength);
    } catch (IOException ex) {
      // The constructor can't throw IOException, so failures are rethrown unchecked.
      throw new RuntimeException("Could not access FSM files");
    }
  }

  @Override
  public boolean hasEntry(@Nonnull IByteBuffer key) {
    return fsm.containsKey(key);
  }

  @Override
  public IByteBuffer getEntry(@Nonnull IByteBuffer key) {
    return fsm.get(key);
  }

  @Override
  public IByteBuffer getRandomKey(long rand) {
    // A new buffer is made on each call, so results from separate calls don't share storage.
    final HashAutomaton.ByteArrayResultBuffer buffer = new HashAutomaton.ByteArrayResultBuffer(keyLength);
    return fsm.getRandomKey(buffer, rand);
  }

  @Override
  public boolean isDeleted(@Nonnull IByteBuffer key) {
    // Always false: this reader reports no key as deleted.
    return false;
  }

  @Override
  public int size() {
    // FSM inherits size from AbstractMap, which reads it from the automaton.
    return fsm.size();
  }

  @Override
  public void close() throws IOException {
    // For each file, the buffer is released before its thread handle. The null checks match the
    // files the constructor opened.
    dfa.releaseByteBuffer(dfaBuffer);
    dfa.release();
    if (data != null) {
      data.releaseByteBuffer(dataBuffer);
      data.release();
    }
    if (index != null) {
      index.releaseByteBuffer(indexBuffer);
      index.release();
    }
    super.close();
  }

  /**
   * Returns the backing FSM itself, not a copy.
   */
  public Map<IByteBuffer, IByteBuffer> getMap() {
    return fsm;
  }

}
