/*
 * Extends java.io.File so that attribute queries are answered from a FileAttributes snapshot read
 * on first use and kept until a mutating call discards it. Every query method calls loadAttributes
 * and then delegates to the snapshot. Delete, mkdir, mkdirs, renameTo, setLastModified and
 * setReadOnly clear the snapshot before running the File method, so the next query reads fresh
 * values. Changes made to the file by other means stay unseen until one of those methods runs.
 */
package com.dalvaza.ostools;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * Loads attributes of this file lazily
 * @see FileAttributes
 */
public class FileExtended extends File {
  public FileExtended(String path) {
    super(path);
  }

  public FileExtended(File parent, String child) {
    super(parent, child);
  }

  public FileExtended(String parent, String child) {
    super(parent, child);
  }

  public FileExtended(URI uri) {
    super(uri);
  }

  /**
   * Builds the snapshot only when none is held, so repeated queries share one native read.
   */
  protected void loadAttributes() {
    if (attributes==null) {
      // Passes the path string, not this object: the File constructor of FileAttributes would call
      // back into getAttributes here and recurse without end.
      attributes = new FileAttributes(getPath());
    }
  }

  protected void clearAttributes() {
    attributes = null;
  }
  
  /**
   * @see {@link File#canRead()}
   */
  @Override
  public boolean canRead() {
    loadAttributes();
    return attributes.canRead();
  }
  /**
   * @see {@link File#canWrite()}
   */
  @Override
  public boolean canWrite() {
    loadAttributes();
    return attributes.canWrite();
  }

  /**
   * @see {@link File#isDirectory()}
   */
  @Override
  public boolean isDirectory() {
    loadAttributes();
    return attributes.isDirectory();
  }
  /**
   * @see {@link File#isFile()}
   */
  @Override
  public boolean isFile() {
    loadAttributes();
    return attributes.isFile();
  }
  /**
   * @see {@link File#isHidden()}
   */
  @Override
  public boolean isHidden() {
    loadAttributes();
    return attributes.isHidden();
  }
  /**
   * @see {@link File#lastModified()}
   */
  @Override
  public long lastModified() {
    loadAttributes();
    return attributes.lastModified();
  }
  /**
   * @see {@link File#length()}
   */
  @Override
  public long length() {
    loadAttributes();
    return attributes.length();
  }
  /**
   * @see {@link File#delete()}
   */
  @Override
  public boolean delete() {
    // The snapshot is cleared even if the delete fails; the only cost is one extra native read on
    // the next query.
    clearAttributes();
    return super.delete();
  }
  /**
   * @see {@link File#mkdir()}
   */
  @Override
  public boolean mkdir() {
    clearAttributes();
    return super.mkdir();
  }
  /**
   * @see {@link File#mkdirs()}
   */
  @Override
  public boolean mkdirs() {
    clearAttributes();
    return super.mkdirs();
  }
  /**
   * @see {@link File#renameTo(File)}
   */
  @Override
  public boolean renameTo(File dest) {
    // A File keeps its own path after renameTo, so the next query describes whatever now sits at
    // the old path.
    clearAttributes();
    return super.renameTo(dest);
  }
  /**
   * @see {@link File#setLastModified(long)}
   */
  @Override
  public boolean setLastModified(long time) {
    clearAttributes();
    return super.setLastModified(time);
  }
  /**
   * @see {@link File#setReadOnly()}
   */
  @Override
  public boolean setReadOnly() {
    clearAttributes();
    return super.setReadOnly();
  }
  /**
   * @see {@link FileAttributes#isReadOnly()}
   */
  public boolean isReadOnly() {
    loadAttributes();
    return attributes.isReadOnly();
  }
  /**
   * @see {@link FileAttributes#isLink()}
   */
  public boolean isLink() {
    loadAttributes();
    return attributes.isLink();
  }
  /**
   * @see {@link FileAttributes#isSocket()}
   */
  public boolean isSocket() {
    loadAttributes();
    return attributes.isSocket();
  }
  /**
   * @see {@link FileAttributes#isDevice()}
   */
  public boolean isDevice() {
    loadAttributes();
    return attributes.isDevice();
  }
  /**
   * @see {@link FileAttributes#isFifo()}
   */
  public boolean isFifo() {
    loadAttributes();
    return attributes.isFifo();
  }
  /**
   * @see {@link FileAttributes#isCharacter()}
   */
  public boolean isCharacter() {
    loadAttributes();
    return attributes.isCharacter();
  }
  /**
   * @see {@link FileAttributes#lastAccess()}
   */
  public long lastAccess() {
    loadAttributes();
    return attributes.lastAccess();
  }
  /**
   * @see {@link FileAttributes#lastFileStatusChange()}
   */
  public long lastFileStatusChange() {
    loadAttributes();
    return attributes.lastFileStatusChange();
  }

  @Override
  public boolean canExecute() {
    loadAttributes();
    return attributes.canExecute();
  }
  /**
   * @see {@link FileAttributes#getACL()}
   */
  public ACList getACL() throws IOException {
    // The ACL is cached inside the snapshot, so clearing the snapshot also drops it.
    loadAttributes();
    return attributes.getACL();
  }
  /**
   * @see {@link FileAttributes}
   */
  public FileAttributes getAttributes() {
    loadAttributes();
    // Returns the held snapshot itself; FileAttributes(File) copies its fields and so shares the
    // ACList reference.
    return attributes;
  }

  /**
   * Null means the snapshot is not yet loaded, or was discarded by a mutating call.
   */
  protected FileAttributes attributes;

}
