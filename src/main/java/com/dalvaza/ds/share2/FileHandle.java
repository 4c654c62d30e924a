package com.dalvaza.ds.share2;

/** A handle to a file, should be considered as an opaque type.
 * While it is open, its version is kept from being garbage collected.
 */
public class FileHandle {
    /**
     * Relative to the version directory. Together with version it keys the open count.
     */
    String path;
    public long version;
}
