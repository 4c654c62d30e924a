/*
 * Describes an automaton-based store: entry limit, key and value lengths, bloom size, and the file
 * names derived from a basename. getFiles always lists '-fsm', adds '-bloom' when bloomSize is
 * above 0, then lets the subclass add value files. Standard adds '-idx' when valueLength is -1,
 * then '-data' unless valueLength is 0. Set fixes valueLength at 0 and adds nothing.
 */
package com.dalvaza.gds.storage;

import com.dalvaza.gds.StorageParams;

import java.util.ArrayList;
import java.util.List;

public abstract class FSMStorageParams extends StorageParams {

  /**
   * A value length of 0 means no value files; FSMDictionary opens only the automaton in that case.
   */
  protected static final int SET_VALUE_LENGTH = 0;

  protected final int maxEntries;
  protected final int keyLength;
  protected final int valueLength;
  protected final int bloomSize;

  protected FSMStorageParams(int maxEntries,
                          int keyLength,
                          int valueLength,
                          int bloomSize) {
    super(StorageParams.Type.FSM);
    this.maxEntries = maxEntries;
    this.keyLength = keyLength;
    this.valueLength = valueLength;
    this.bloomSize = bloomSize;
    // Called after all four fields are set, with the same values.
    fsmInit(maxEntries, keyLength, valueLength, bloomSize);
  }

  @Override
  public List<String> getFiles(String basename) {
    final List<String> files = new ArrayList<>();
    files.add(basename + "-fsm");
    if (bloomSize > 0) {
      files.add(basename + "-bloom");
    }
    addFiles(basename, files);
    return files;
  }

  protected abstract void addFiles(String basename, List<String> files);

  public static class Standard extends FSMStorageParams {

    /**
     * Example: Standard(1000, 8) gives keyLength 0, valueLength -1 and bloom 8, so the files are
     * '-fsm', '-bloom', '-idx' and '-data'.
     */
    public Standard(int maxEntries, int bloomSize) {
      this(maxEntries, -1, bloomSize);
    }

    public Standard(int maxEntries, int valueLength, int bloomSize) {
      this(maxEntries, 0, valueLength, bloomSize);
    }

    public Standard(int maxEntries, int keyLength, int valueLength, int bloomSize) {
      super(maxEntries, keyLength, valueLength, bloomSize);
    }

    @Override
    protected void addFiles(String basename, List<String> files) {
      // valueLength 0 lists nothing, -1 lists '-idx' then '-data', and any other value lists
      // '-data' alone.
      if (valueLength != 0) {
        if (valueLength == -1) {
          files.add(basename + "-idx");
        }
        files.add(basename + "-data");
      }
    }
  }

  public static class Set extends FSMStorageParams {

    public Set(int maxEntries, int bloomSize) {
      this(maxEntries, 0, bloomSize);
    }

    public Set(int maxEntries, int keyLength, int bloomSize) {
      super(maxEntries, keyLength, FSMStorageParams.SET_VALUE_LENGTH, bloomSize);
    }

    @Override
    protected void addFiles(String basename, List<String> files) {
      // Nothing to add
    }

  }

}
