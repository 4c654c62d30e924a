/*
 * Storage reader for an automaton-based dictionary that memory-maps up to three files named from
 * basename. The '-fsm' automaton is always opened. storageParams.valueLength picks the rest: 0
 * adds nothing, -1 adds '-data' and '-idx', and any other value adds '-data' only. threadData
 * hands these mappings to a new FSMDictionaryThreadData, and close shuts whichever were opened
 * before closing the superclass.
 */
package com.dalvaza.gds.storage;

import com.dalvaza.gds.StorageReadParams;
import com.dalvaza.gds.StorageReader;

import exa.io2.FileRAM;
import exa.io2.fs.WormFS;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FSMDictionary extends StorageReader {

  @Nonnull private final WormFS fs;
  @Nonnull private final String basename;
  @Nonnull private final FSMStorageParams storageParams;
  @Nonnull private final StorageReadParams readParams;

  @Nonnull private final FileRAM dfa;
  @Nullable private final FileRAM data;
  @Nullable private final FileRAM index;
  private final int valueLength;

  public FSMDictionary(WormFS fs,
                       String basename,
                       FSMStorageParams storageParams,
                       StorageReadParams readParams)
      throws IOException {
    super(fs, basename, storageParams, readParams);
    this.fs = fs;
    this.basename = basename;
    this.storageParams = storageParams;
    this.readParams = readParams;
    this.valueLength = storageParams.valueLength;

    // Every file is mapped with MMap, regardless of readParams.
    final FileRAM.Types type
        = FileRAM.Types.MMap;
    this.dfa = fs.openFileRAM(basename + "-fsm", type);

    // This follows the same rule as FSMStorageParams.Standard.addFiles, so the files opened here
    // match the files it lists.
    if (storageParams.valueLength != 0) {
      this.data = fs.openFileRAM(basename + "-data", type);
      if (storageParams.valueLength == -1) {
        this.index = fs.openFileRAM(basename + "-idx", type);
      } else {
        this.index = null;
      }
    } else {
      this.data = null;
      this.index = null;
    }
  }

  @Override
  public FSMDictionaryThreadData threadData() {
    // keyLength is passed so each thread's getRandomKey can build its result buffer.
    return new FSMDictionaryThreadData(this, storageParams.keyLength, dfa, data, index, valueLength);
  }

  @Override
  public void close() throws IOException {
    dfa.close();
    if (data != null) {
      data.close();
    }
    if (index != null) {
      index.close();
    }
    super.close();
  }
}
