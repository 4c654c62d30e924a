package com.dalvaza.net.url;

import com.dalvaza.bee.protocols.URLPathResolver;
import com.dalvaza.gni.GNINativeObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The range count is one more than the number of split lines. For example, three splits give
 * nSplits() == 4.
 */
public class RangeFinder extends GNINativeObject {

  private native void initNative(String[] splits);

  public int nSplits() { return _nSplits; }

  private int _nSplits;

  public RangeFinder(String[] splits) {
    // Must match the count the array constructor passes to initNative.
    _nSplits = splits.length + 1;
    initNative(splits);
  }

  /**
   * Constructs a RangeFinder from a file.
   *
   * @param splitsPath A URL of a file containing the split descriptions (one split by line).
   * @throws IOException If the opening of the splits file failed.
   */
  public RangeFinder(String splitsPath) throws IOException {
    // Lines are trimmed first. Blank lines and lines starting with '#' are dropped, so they do not
    // count toward nSplits.
    ArrayList<String> splits = new ArrayList<String>();
    File splitsFile = URLPathResolver.resolvePathRO(splitsPath);
    BufferedReader fileReader = new BufferedReader(new FileReader(splitsFile));
    String line;
    try {
      while ((line = fileReader.readLine()) != null) {
        line = line.trim();
        if (line.length() > 0 && !line.startsWith("#"))
          splits.add(line);
      }
    } finally {
      // The reader is closed even when readLine throws. In that case initNative is never reached.
      fileReader.close();
    }

    _nSplits = splits.size() + 1;
    initNative(splits.toArray(new String[splits.size()]));
  }
  public native int splitFind(Url url);

  static {
    // The native library is loaded when the class is initialised, before any native method here
    // can run.
    System.loadLibrary(com.dalvaza.gni.GNI.getLibraryName("com.dalvaza.net.url"));
  }
}
