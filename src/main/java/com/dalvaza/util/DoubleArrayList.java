package com.dalvaza.util;

/**
 * Growable list of primitive doubles, avoiding boxing. The buffer may be longer than size.
 */
public class DoubleArrayList 
{
    /**
     * Returns the array of elts backing the List.  Modifying this array
     * modifies the List!  Use only with extreme caution!
     */
      public double[] getElts() {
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
  private transient double[] elts;

  /**
   * The size of the ArrayList (the number of elements it contains).
   *
   * @serial
   */
  private int size;

  public DoubleArrayList(int initialCapacity) {
    elts = new double[initialCapacity];
  }

  public DoubleArrayList() {
    this(10);
  }
  
  /**
   * Empties the list and shrinks the buffer back to the default capacity.
   */
  public void compact() {
    // Discards contents and resets capacity to 10; clear keeps the current buffer.
    size = 0;
    elts = new double[10];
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
	    double oldData[] = elts;
	    // Grows by half plus one: 10 becomes 16, then 25. A larger minCapacity wins.
	    int newCapacity = (oldCapacity * 3)/2 + 1;
            if (newCapacity < minCapacity)
                newCapacity = minCapacity;
	    elts = new double[newCapacity];
	    // Only the first size entries are copied; the rest of the new buffer is 0.0.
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
	double oldData[] = elts;
	// Allocates exactly capacity, with no 1.5x headroom.
	elts = new double[capacity];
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

    public double get(int index) {
	// Only the upper bound is checked here; a negative index fails at the array access instead.
	if(index >= size)
          throw new IndexOutOfBoundsException("index="+index+" size="+size);
	return elts[index];
    }

    public double set(int index, double element) {
	if(index >= size)
          throw new IndexOutOfBoundsException("index="+index+" size="+size);
	double oldValue = elts[index];
	elts[index] = element;
	return oldValue;
    }

    public boolean add(double o) {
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
