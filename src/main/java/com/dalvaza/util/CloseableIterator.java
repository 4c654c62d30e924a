package com.dalvaza.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

/**
 * An iterator over a resource that must be closed once done with.
 */
public interface CloseableIterator<T> extends Iterator<T>, Closeable {
  /**
   * Callers should close it even when they stop iterating early.
   */
  @Override
  void close() throws IOException;
}
