package com.dalvaza.util;

import java.io.IOException;

/**
 * A {@link CloseableIterator} that hands every call to another one, with a hook run when it is closed.
 */
public abstract class CloseableIteratorDecorator<T> implements CloseableIterator<T> {
  private final CloseableIterator<T> delegate;

  public CloseableIteratorDecorator(CloseableIterator<T> delegate) {
    this.delegate = delegate;
  }

  @Override
  public boolean hasNext() {
    return delegate.hasNext();
  }

  @Override
  public T next() {
    return delegate.next();
  }

  @Override
  public void close() throws IOException {
    // onClose runs even when the delegate's close throws. If both throw, onClose's exception
    // replaces the delegate's.
    try {
      delegate.close();
    } finally {
      onClose();
    }
  }

  /**
   * Does nothing by default. Subclasses override it to release their own resources.
   */
  protected void onClose() throws IOException {
  }
}
