/*
 * Maps byte-string keys to long values by walking a compact automaton stored after the header, and
 * maps values back to keys. hash walks one transition per 16-bit unit of the key. It sums each
 * transition's output, adds one for every terminal state entered, and returns 0 unless the walk
 * ends in a terminal state. unhash inverts this by binary-searching cumulative outputs at each
 * state, and postProcess undoes the trailing-zero expansion that StringIterator applies to keys.
 * getPrefixRange reuses the walk to bound the values of keys starting with a prefix, and the entry
 * sets iterate such bounds by unhashing each value in turn.
 */
package com.dalvaza.ds.fsm;

import com.dalvaza.util.CastUtils;
import com.dalvaza.util.buffer.ByteBufferFactory;
import com.dalvaza.util.buffer.IByteBuffer;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.objects.AbstractObject2LongMap;
import it.unimi.dsi.fastutil.objects.AbstractObjectIterator;
import it.unimi.dsi.fastutil.objects.AbstractObjectSet;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import javax.annotation.Nonnull;

public class HashAutomaton extends AbstractObject2LongMap<IByteBuffer> {

  private static final long serialVersionUID = 4422192286331620902L;
  @Nonnull private final IByteBuffer data;
  @Nonnull private final IByteBuffer header;
  private final long initialState;
  /**
   * Shared by FSMEntrySet.contains for repeated unhash calls, so each such call clears the content
   * left by the previous one.
   */
  @Nonnull private final GrowableResultBuffer buffer = new ByteArrayResultBuffer(10);

  public HashAutomaton(final @Nonnull IByteBuffer data) {
    this.header = data;
    this.initialState = CompactAutomatonHeader.getInitialState(header);
    final long dataLength = CompactAutomatonHeader.getDataLength(header);
    // The stored data length counts 16-bit units, hence the doubling; a state with index s starts
    // at byte s*2 of this slice.
    this.data = data.slice(CompactAutomatonHeader.getSize(header), dataLength*2);
  }

  @Override
  public long getLong(@Nonnull Object obj) {
    // Any key that is not an IByteBuffer raises ClassCastException in this cast.
    return hash((IByteBuffer) obj);
  }

  /**
   * Returns the sum of the outputs taken plus one per terminal state entered. It returns 0 if a
   * sparse label is missing, a chain mismatches, the key ends inside a chain, or the walk stops at
   * a non-terminal state.
   */
  public long hash(final @Nonnull IByteBuffer str) {
    long hash = 0;
    long currentState = this.initialState;
    boolean terminal = false;
    StringIterator srcIterator = new StringIterator(str);

    // With fewer than 4 bytes there is no state record to read, so every key maps to 0.
    if (data.getLength()<4)
      return 0;
    
    while (srcIterator.hasNext()) {
      long idxTarget;
      int idxTransition;

      // First short of a state record: the number of sparse transitions, or 0 for a chained or
      // dense state whose next short is the chain length.
      final int numberOfTransitions = CastUtils.toUnsignedInt(data.getShortLE(currentState*2));
      int nextTransition = srcIterator.next();

      if (numberOfTransitions == 0) {
        final int chainLength = CastUtils.toUnsignedInt(data.getShortLE(currentState*2+2));

        if (chainLength == 0) {
          // Dense state: one transition for every 16-bit value.
          idxTransition = nextTransition;
          // Targets follow the two header shorts and 65535 label-sized slots, and the key unit
          // itself serves as the transition index.
          idxTarget = currentState*2 + 2 + 2 + 65535*2;
        } else {
          // Each chain label must equal the next key unit in turn; the chain's single exit is
          // transition 0, whose output is 0.
          for (int i=0; i<chainLength; i++) {
            if (i != 0) {
              if (!srcIterator.hasNext())
                return 0;
              nextTransition = srcIterator.next();
            }
            final int transition = CastUtils.toUnsignedInt(data.getShortLE(
              currentState*2 + 2 + 2 + i*2));
            if (transition != nextTransition)
              return 0;
          }
          idxTransition = 0;
          idxTarget = currentState*2 + 2 + 2 + chainLength*2;
        }
      } else {
        // Labels are sorted, so a missing label yields a negative index and the key is rejected
        // below.
        idxTransition = this.binarySearchInTransitionList((int) numberOfTransitions, 
            currentState, nextTransition);
        // The target/output table starts right after the n labels.
        idxTarget = currentState*2 + 2 + numberOfTransitions*2;
      }

      if (idxTransition < 0)
        return 0;

      final long target = getTarget(idxTarget, idxTransition);
      final long output = getOutput(idxTarget, idxTransition);
      hash += output;

      if (target < 0) {
        // Target state is terminal.
        hash += 1;
        terminal = true;
        // A negative target flags a terminal state; its magnitude is the state index.
        currentState = -target;
      } else {
        terminal = false;
        currentState = target;
      }

      // A state index past the end of the data has no record, so the current sum stands only when
      // the key is already exhausted.
      if (currentState*2 >= data.getLength() && srcIterator.hasNext())
        return 0;
    }

    // A key that is only a proper prefix of stored keys ends at a non-terminal state and gets 0.
    if (!terminal)
      return 0;
    return hash;
  }

  /**
   * Yields the key as big-endian 16-bit units, but each trailing zero byte counts as 3 zero bytes,
   * consumed 2 per unit. Example: bytes 41 42 00 give idxFirstZero 2 and numberOfZeros 3, and
   * yield 0x4142, 0, 0; bytes 41 00 yield 0x4100, then 0. For an empty or all-zero buffer
   * idxFirstZero stays at length, and no zeros are added.
   */
  private static class StringIterator {
    private long idxString = 0;
    private long returnedZeros = 0;
    private final long idxFirstZero;
    private final long numberOfZeros;
    @Nonnull private final IByteBuffer str;

    public StringIterator(final @Nonnull IByteBuffer str) {
      this.str = str;

      final long length = str.getLength();
      long firstZero = length;

      // Find index of first zero for the end.
      for (long pos=length-1; pos >=0; pos--) {
        if (str.get(pos) != 0) {
          firstZero = pos+1;
          break;
        }
      }

      this.idxFirstZero = firstZero;
      this.numberOfZeros = (length-idxFirstZero)*3;
    }

    public boolean hasNext() {
      return idxString < this.idxFirstZero || returnedZeros < this.numberOfZeros;
    }

    public int next() {
      int value = 0;
      if (idxString < this.idxFirstZero-1) {
        value = CastUtils.toUnsignedInt(str.getShortBE(idxString));
        idxString += 2;
      } else if (idxString == this.idxFirstZero-1) {
        // A lone last nonzero byte becomes the high byte of a unit, and its zero low byte counts
        // toward returnedZeros.
        value = CastUtils.toUnsignedInt(str.get(idxString))<<8;
        idxString += 1;
        returnedZeros += 1;
      } else {
        returnedZeros += 2;
      }
      return value;
    }

  } // StringIterator


  /**
   * Reads the prefix as big-endian units with no zero expansion; an odd last byte becomes the high
   * byte of a final unit, and isLastValueAByte then reports that the low byte is free to match
   * anything.
   */
  private static class PrefixIterator {
    private long idx = 0;
    @Nonnull private final IByteBuffer prefix;

    public PrefixIterator(final @Nonnull IByteBuffer prefix) {
      this.prefix = prefix;
    }

    public boolean hasNext() {
      return idx < prefix.getLength(); 
    }

    public int next() {
      int value = 0;
      if (idx < prefix.getLength()-1) {
        value = CastUtils.toUnsignedInt(prefix.getShortBE(idx));
        idx += 2;
      } else {
        // Last byte of prefix is still present
        value = CastUtils.toUnsignedInt(prefix.get(idx))<<8;
        idx += 1;
      }
      return value;
    }
    
    public boolean isLastValueAByte() {
    	return ((prefix.getLength() & 1) != 0) && idx >= prefix.getLength();
    }
  } // PrefixIterator


  /**
   * Inclusive bounds of values; begin 0 marks an empty range for FSMEntrySet.
   */
  private static class Range {
    long begin;
    long end;
  }


  /**
   * Walks the prefix like hash, tracking at each state the first compatible transition and the
   * first incompatible one. begin accumulates outputs and terminal counts as hash does. end
   * becomes begin plus the output of the first incompatible transition, or size() when no such
   * transition exists and end is still unset. Any dead end returns 0..0.
   */
  private Range getPrefixRange(final @Nonnull IByteBuffer prefix) {
	int idxEndTransition;
	int numberOfTransitions;
    final Range range = new Range();
    range.begin = 0;
    range.end = 0;
    long currentState = this.initialState;
    boolean terminal = false;
    PrefixIterator prefixIterator = new PrefixIterator(prefix);

    if (data.getLength()<4)
      return range;

    while (prefixIterator.hasNext()) {
      int idxTransition;
      long idxTarget;

      numberOfTransitions = CastUtils.toUnsignedInt(data.getShortLE(currentState*2));
      int nextTransition = prefixIterator.next();

      if (numberOfTransitions == 0) {
        final int chainLength = CastUtils.toUnsignedInt(data.getShortLE(currentState*2+2));

        if (chainLength == 0) {
          // Dense state: one transition for every 16-bit value.
          idxTransition = nextTransition;
          // A trailing lone byte matches 256 consecutive dense slots, so for byte 0x41 the slots
          // 0x4100 to 0x41FF are compatible.
          if (prefixIterator.isLastValueAByte()) {
        	idxEndTransition = idxTransition + 0x100;
          } else {
        	idxEndTransition = idxTransition + 1;
          }
          idxTarget = currentState*2 + 2 + 2 + 0xFFFF*2;
          // Counts all 65536 dense slots so the end test below compares against the full slot
          // range.
          numberOfTransitions = 0x10000;
        } else {
          for (int i=0; i<chainLength; i++) {
            if (i != 0) {
              if (!prefixIterator.hasNext()) {
                range.end = 0;
                range.begin = 0;
                return range;
              }
              nextTransition = prefixIterator.next();
            }
            final int transition = CastUtils.toUnsignedInt(data.getShortLE(
              currentState*2 + 2 + 2 + i*2));
            if (transition != nextTransition &&
            	!(prefixIterator.isLastValueAByte() && (0xFF & transition)==(0xFF & nextTransition))) {
              range.end = 0;
              range.begin = 0;
              return range;
            }
          }
          idxTransition = 0;
          idxEndTransition=1;
          idxTarget = currentState*2 + 2 + 2 + chainLength*2;
          // A matched chain has one compatible exit and nothing after it, so end comes from size()
          // or from an outer state's bound.
          numberOfTransitions = 1;
        }
      } else {
        idxTransition = this.binarySearchInTransitionList((int) numberOfTransitions, 
            currentState, nextTransition);
        if (idxTransition < 0) {
          // Turns the insertion point back into an index; past the last label nothing can match.
          idxTransition = -(idxTransition+1);
          if (idxTransition >= numberOfTransitions) {
            range.end = 0;
            range.begin = 0;
            return range;
          }
        }
        // idxTransition indicate the first transition with a given beginning

        if (prefixIterator.isLastValueAByte()) {
        	// The first incompatible label is the insertion point of the next high byte; example:
        	// prefix byte 0x41 searches for 0x4200.
        	idxEndTransition = this.binarySearchInTransitionList((int) numberOfTransitions, 
                currentState, nextTransition+0x100);
            if (idxEndTransition < 0) {
            	idxEndTransition = -(idxEndTransition+1);
            }
        } else {
        	idxEndTransition = idxTransition+1;
        }
        
        idxTarget = currentState*2 + 2 + numberOfTransitions*2;
      }

      // We only have the range of compatible transition.
      // idxTransition : first compatible transition
      // idxEndTransition : next incompatible transition

      final long target = getTarget(idxTarget, idxTransition);
      final long output = getOutput(idxTarget, idxTransition);
      // No incompatible transition remains at this state, so keep any bound set at an outer state,
      // or use size() if none was set yet.
      if (idxEndTransition >= numberOfTransitions) {
          if( range.end==0 ) {
            range.end = this.size();
          }
      } else if( idxEndTransition < numberOfTransitions ){
    	  // Taken relative to begin before this step's own output is added.
    	  long endOutput = this.getOutput(idxTarget, idxEndTransition);
          range.end = range.begin+endOutput;
      }
      range.begin += output;

      if (target < 0) {
        // Target state is terminal.
        range.begin += 1;
        terminal = true;
        currentState = -target;
      } else {
        terminal = false;
        currentState = target;
      }

      if (currentState*2 >= data.getLength() && prefixIterator.hasNext()) {
        range.end = 0;
        range.begin = 0;
        return range;
      }
    }

    // Not terminal: no string equal to the prefix exists,
    // the range starts at the element after the prefix.
    if (!terminal) {
      range.begin += 1;
    }

    return range;
  }

  @Override
  public int size() {
    // Word count from the header; also the upper bound used by containsValue and
    // object2LongEntrySet.
    return CompactAutomatonHeader.getWC(header);
  }

  @Override
  public boolean containsKey(Object k) {
    if (k != null && k instanceof IByteBuffer)
      return hash((IByteBuffer) k) != 0;
    return false;
  }

  @Override
  public boolean containsValue(long v) {
    // Answers from the range 1..size() alone, without consulting the automaton.
    return v > 0 && v <= size();
  }


  /**
   * Used for sharing the representation of a string built if multiples
   * similar operations must be made. Once you have done your operation,
   * and you don't plan to reuse the returned string any more, you must
   * call clear() in order to reuse the buffer.
   */
  public interface GrowableResultBuffer {
    public void addShort(short value);
    public IByteBuffer getByteBuffer();
    public void clear();
  }

  /**
   * Collects units big-endian, the order StringIterator reads them in, so an unhashed result has
   * the byte layout of a key before postProcess.
   */
  public static class ByteArrayResultBuffer implements GrowableResultBuffer {
    @Nonnull private ByteArrayList buffer = new ByteArrayList();
    public ByteArrayResultBuffer() {
    }
    public ByteArrayResultBuffer(final int initialCapacity) {
      buffer.ensureCapacity(initialCapacity);
    }
    @Override
    public void addShort(short value) {
      buffer.add((byte) ((value>>8) & 0xFF));
      buffer.add((byte) (value & 0xFF));
    }
    @Override
    public IByteBuffer getByteBuffer() {
      // elements() is the list's backing array and can be longer than its content; the slice keeps
      // only size() bytes.
      IByteBuffer byteBuffer = ByteBufferFactory.newUnsafeByteBuffer(buffer.elements());
      return byteBuffer.slice(0,buffer.size());
    }
    @Override
    public void clear() {
      buffer.clear();
    }
  } 

  public IByteBuffer unhash(final long hash) {
    // A fresh buffer per call, so this result does not share a buffer with other calls.
    GrowableResultBuffer res = new ByteArrayResultBuffer();
    return unhash(res, hash);
  }
  /**
   * Rebuilds the key with the given value. At each state it takes the transition whose cumulative
   * output equals hash-1, or else the last one below it, adding 1 whenever it passes a terminal
   * state. It returns null when the data is too short or no transition lies below the target. res
   * is cleared first, so its earlier content is lost.
   */
  public IByteBuffer unhash(final @Nonnull GrowableResultBuffer res, final long hash) {
    res.clear();

    long currentHash = 0L;
    long state = this.initialState;

    if (data.getLength()<2)
      return null;

    do {
      final int numberOfTransitions = CastUtils.toUnsignedInt(data.getShortLE(state*2));
      long idxTarget;
      int idxTransition;

      if (numberOfTransitions == 0) {
        final int chainLength = CastUtils.toUnsignedInt(data.getShortLE(state*2+2));

        if (chainLength == 0) {
          idxTarget = state*2 + 2 + 2 + 65535*2;
          // Dense state: search all 1<<16 slots by cumulative output.
          idxTransition = binarySearchInTargetList(currentHash, idxTarget, (1<<16), 
              hash-1);
        } else {
          idxTarget = state*2 + 2 + 2 + chainLength*2;
          // A chain has one exit with output 0. Take it directly when the target sum is already
          // reached; otherwise -2 makes the fallback below pick transition 0 as well.
          if (currentHash == hash-1) {
            idxTransition = 0;
          } else {
            idxTransition=-2;
          }
        }
      } else {
        idxTarget = state*2 + 2 + numberOfTransitions*2;
        idxTransition = binarySearchInTargetList(currentHash, idxTarget, numberOfTransitions, 
            hash-1);
      }

      if (idxTransition >= 0) {
        // Exact output found: follow it until a terminal state is reached.
        addTransition(res, state, idxTransition);         
        // From here the sum already equals hash-1, so later states search for an output of 0 until
        // a terminal target ends the key.
        currentHash = hash - 1;
        final long target = getTarget(idxTarget, idxTransition);
        final boolean terminal = (target < 0);
        if (terminal) {
          currentHash += 1;
          final IByteBuffer unhashedByteBuffer = res.getByteBuffer();
          return postProcess(unhashedByteBuffer);
        }
        state = target;
      } else {
        // Insertion point 0 means even transition 0 overshoots; otherwise step back to the last
        // transition below hash-1. Example: outputs 0, 3, 7 with currentHash 0 and hash 6 search
        // for 5, get -3, take transition 1 and make currentHash 3.
        idxTransition = -(idxTransition+1);
        if (idxTransition == 0)
          return null;
        idxTransition--;
        addTransition(res, state, idxTransition);
        currentHash += getOutput(idxTarget, idxTransition);

        long target = getTarget(idxTarget, idxTransition);
        // Passing through a terminal state adds 1 for the key that ends there.
        if (target < 0) {
          target = -target;
          currentHash += 1;
        }
        state = target;
      }

    } while(true);
  }

  /**
   * Undoes StringIterator's trailing-zero expansion: z trailing zero bytes become z/3, except a
   * single one, which pads an odd last byte. Example: 41 42 00 00 00 00 has 4 trailing zeros and
   * becomes 41 42 00; 41 00 00 00 becomes 41 00; 41 00 becomes 41.
   */
  private IByteBuffer postProcess(final @Nonnull IByteBuffer buf) {
    final long maxLength = buf.getLength();
    long length = buf.getLength();
    
    while (length>0 && buf.get(length-1)==0)
      length--;
    
    if (length==maxLength)
      return buf;
    
    final long zeros = maxLength-length;
    if (zeros==1) {
      return buf.slice(0, length);
    }
    
    return buf.slice(0, length + zeros/3);
  }
  
  
  /**
   * Table layout after the labels: transition 0 has only a 4-byte target, and each later
   * transition t has its target at idx+4+8(t-1), followed by its output. Example: t=2 reads its
   * target at idx+12 and its output at idx+16.
   */
  private long getTarget(final long idx, final int transition) {
    if (transition == 0) {
      return data.getIntLE(idx);        
    } else {
      return data.getIntLE(idx + (1+(transition-1)*2)*4);
    }
  }

  /**
   * Transition 0 has output 0; the others are read as unsigned 32-bit values.
   */
  private long getOutput(final long idx, final int transition) {
    if (transition == 0) {
      return 0;
    }
    return CastUtils.toUnsignedLong(data.getIntLE(idx + (1+(transition-1)*2+1)*4));
  }


  /**
   * Appends the key units for one transition: the index itself in a dense state, every chain label
   * in a chained state, or the stored label in a sparse one.
   */
  private void addTransition(final @Nonnull GrowableResultBuffer res, final long state, 
      final int transition) {
    final int nbTransitions = CastUtils.toUnsignedInt(data.getShortLE(state*2));

    if (nbTransitions == 0) {
      final int chainLength = CastUtils.toUnsignedInt(data.getShortLE(state*2+2));

      if (chainLength == 0) {
        res.addShort((short) transition);
      } else {
        for (int i=0; i<chainLength; i++) {
          res.addShort(data.getShortLE(state*2+2 + 2 + i*2));
        }    
      }
    } else {
      if (transition > nbTransitions)
        throw new RuntimeException("Invalid fsm transition");
      // Labels start at state*2+2, right after the count.
      res.addShort(data.getShortLE(state*2+2 + transition*2));      
    }
  }


  /**
   * Finds the transition whose cumulative output hash+output equals key; outputs must not decrease
   * with the index. A miss returns -(insertion point + 1), which is always negative.
   */
  protected int binarySearchInTargetList(final long hash, final long idxTarget, 
      final int numberOfTransitions, final long key) {
    int low = 0;
    int high = numberOfTransitions-1;

    while (low <= high) {
      int mid = (low+high) >>> 1;
      long midVal = hash+this.getOutput(idxTarget, mid);

      if (midVal < key)
        low = mid + 1;
      else if (midVal > key)
        high = mid - 1;
      else
        return mid; // key found
    }
    return -(low + 1);  // key not found.
  }

  /**
   * Same search over the unsigned labels stored after the count; they must be sorted ascending.
   */
  protected int binarySearchInTransitionList(final int numberOfTransitions, 
      final long state, final int key) {
    int low = 0;
    int high = numberOfTransitions-1;

    while (low <= high) {
      int mid = (low+high) >>> 1;
      int midVal = CastUtils.toUnsignedInt(data.getShortLE(state*2+2 + mid*2));

      if (midVal < key)
        low = mid + 1;
      else if (midVal > key)
        high = mid - 1;
      else
        return mid; // key found
    }
    return -(low + 1);  // key not found.
  }

  @Override
  public ObjectSet<Entry<IByteBuffer>> object2LongEntrySet() {
    // Values 1..size() in order, with each entry's key built by unhash.
    return new FSMEntrySet(1, size());
  }

  public ObjectSet<Entry<IByteBuffer>> prefixEntrySet(final @Nonnull IByteBuffer prefix) {
    final Range range = getPrefixRange(prefix); 
    return new FSMEntrySet(range.begin,range.end);
  }

  private class FSMEntrySet extends AbstractObjectSet<Entry<IByteBuffer>> {
    private final long begin;
    private final long end;
    public FSMEntrySet(final long begin, final long end){
      this.begin = begin;
      this.end = end;
    }

    @Override
    public ObjectIterator<Entry<IByteBuffer>> iterator() {
      return new FSMEntrySetIterator(begin,end);
    }

    @Override
    public int size() {
      // begin 0 is getPrefixRange's empty marker; bounds are inclusive, so 5..7 holds 3 entries.
      return begin == 0 || end < begin ? 0 : (int) (end - begin + 1);
    }

    @Override
    public boolean contains(Object o) {
      if (o == null || !(o instanceof Entry<?>))
        return false;
      final Entry<?> entry = (Entry<?>) o;
      final long hash = entry.getLongValue();

      // Rejects out-of-range values before unhashing; the key is then rebuilt in the shared buffer
      // and compared.
      if (hash < 1 || hash > HashAutomaton.this.size())
        return false;

      final Object key = entry.getKey();
      if (key == null || !(key instanceof IByteBuffer))
        return false;

      return key.equals(HashAutomaton.this.unhash(HashAutomaton.this.buffer, hash));
    }
  }

  private class FSMEntrySetIterator extends AbstractObjectIterator<Entry<IByteBuffer>> {
    private long currentHash;
    private final long maxHash;

    public FSMEntrySetIterator(final long minHash, final long maxHash) {
      this.currentHash = minHash;
      this.maxHash = maxHash;
    }

    @Override
    public boolean hasNext() {
      // A currentHash of 0 marks an empty range.
      return currentHash!=0 && currentHash<=maxHash;
    }

    @Override
    public Entry<IByteBuffer> next() {
      // Unhashes into a fresh buffer for each entry, then post-increments the value.
      return new FSMEntrySetIteratorEntry(unhash(this.currentHash), this.currentHash++);
    }
  }

  /**
   * Immutable entry: both setValue overloads throw.
   */
  private static class FSMEntrySetIteratorEntry implements Object2LongMap.Entry<IByteBuffer> {
    @Nonnull private final IByteBuffer key;
    private final long value;

    public FSMEntrySetIteratorEntry(final @Nonnull IByteBuffer key, final long value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public IByteBuffer getKey() {
      return this.key;
    }

    @Override
    public long getLongValue() {
      return this.value;
    }

    @Override
    @Deprecated
    public Long getValue() {
      return this.value;
    }

    @Override
    public long setValue(long v) {
      throw new RuntimeException("Unimplemented operation");
    }

    @Override
    public Long setValue(Long v) {
      throw new RuntimeException("Unimplemented operation");
    }
  }



}
