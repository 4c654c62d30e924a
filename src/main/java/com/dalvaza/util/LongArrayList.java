package com.dalvaza.util;

/**
 * Growable list of primitive longs, avoiding boxing. The buffer may be longer than size.
 */
public class LongArrayList 
{
    /**
     * Returns the array of elts backing the List.  Modifying this array
     * modifies the List!  Use only with extreme caution!
     */
      public long[] getElts() {
	  // Only the first size() entries are meaningful. The array is replaced whenever the list
	  // grows.
	  return elts;
    }

  ///
  ///  Implementation
  ///

  /**
   * The array buffer into which the elts of the ArrayList are stored.
   * The capacity of the ArrayList is the length of this array buffer.
   *
   * @serial
   */
  private transient long[] elts;

  /**
   * The size of the ArrayList (the number of elements it contains).
   *
   * @serial
   */
  private int size;

  public LongArrayList(int initialCapacity) {
    elts = new long[initialCapacity];
  }

  public LongArrayList() {
    this(10);
  }
  
  /**
   * Empties the list and shrinks the buffer back to the default capacity.
   */
  public void compact() {
    // Discards contents and resets capacity to 10; clear keeps the current buffer.
    size = 0;
    elts = new long[10];
  }

    /**
     * Increases the capacity of this ArrayList instance, if
     * necessary, to ensure that it can hold at least the number of elements
     * specified by the minimum capacity argument.
     *
     * @param   minCapacity   the desired minimum capacity.
     */
    public void ensureCapacity(int minCapacity) {
	int oldCapacity = elts.length;
	if (minCapacity > oldCapacity) {
	    long oldData[] = elts;
	    // Grows by half plus one: 10 becomes 16, then 25. A larger minCapacity wins.
	    int newCapacity = (oldCapacity * 3)/2 + 1;
            if (newCapacity < minCapacity)
                newCapacity = minCapacity;
	    elts = new long[newCapacity];
	    // Only the first size entries are copied; the rest of the new buffer is zero.
	    System.arraycopy(oldData, 0, elts, 0, size);
	}
    }

    /** Increases the capacity of this vector as required to exactly
     * hold the desired amount of elements. 
     */
    public void ensureExactCapacity(int capacity) {
	int oldCapacity = elts.length;
	if (oldCapacity >= capacity)
	  return;
	long oldData[] = elts;
	// Allocates exactly capacity, with no 1.5x headroom.
	elts = new long[capacity];
	System.arraycopy(oldData, 0, elts, 0, size);
    }

    /**
     * Returns the number of elements in this list.
     *
     * @return  the number of elements in this list.
     */
    public int size() {
	return size;
    }

  
    public boolean isEmpty() {
	return size == 0;
    }

    public long get(int index) {
	// Only the upper bound is checked here; a negative index fails at the array access instead.
	if(index >= size)
          throw new IndexOutOfBoundsException("index="+index+" size="+size);
	return elts[index];
    }

    public long set(int index, long element) {
	if(index >= size)
          throw new IndexOutOfBoundsException("index="+index+" size="+size);
	long oldValue = elts[index];
	elts[index] = element;
	return oldValue;
    }

    public boolean add(long o) {
	// Grows only when full, so a run of adds costs amortised constant time per element.
	if(size >= elts.length)
	    ensureCapacity(size+1);

	elts[size++] = o;
	return true;
    }

    public void clear() {
	// Keeps the buffer; old values stay there until overwritten.
	size = 0;
    }
}
