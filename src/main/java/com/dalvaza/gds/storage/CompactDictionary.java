/*
 * Storage reader that memory-maps the file named exactly by basename. threadData gives each caller
 * its own CompactDictionaryThreadData over that one shared mapping. The mapping is opened after
 * the superclass constructor runs, and close shuts it before the superclass closes.
 */
package com.dalvaza.gds.storage;

import com.dalvaza.gds.StorageParams;
import com.dalvaza.gds.StorageReadParams;
import com.dalvaza.gds.StorageReader;

import exa.io2.FileRAM;
import exa.io2.fs.WormFS;

import java.io.IOException;

import javax.annotation.Nonnull;

public class CompactDictionary extends StorageReader {

  @Nonnull private final WormFS fs;
  @Nonnull private final String basename;
  @Nonnull private final StorageParams storageParams;
  @Nonnull private final StorageReadParams readParams;

  @Nonnull private final FileRAM file;

  public CompactDictionary(WormFS fs,
                           String basename,
                           StorageParams storageParams,
                           StorageReadParams readParams)
      throws IOException {
    super(fs, basename, storageParams, readParams);
    this.fs = fs;
    this.basename = basename;
    this.storageParams = storageParams;
    this.readParams = readParams;

    // The file is always mapped with MMap; readParams does not change this.
    final FileRAM.Types type
        = FileRAM.Types.MMap;
    this.file = fs.openFileRAM(basename, type);
  }

  @Override
  public CompactDictionaryThreadData threadData() {
    // Each call creates a new thread data object holding its own buffer, which only that object's
    // close releases.
    return new CompactDictionaryThreadData(this, file);
  }

  @Override
  public void close() throws IOException {
    file.close();
    super.close();
  }
}
