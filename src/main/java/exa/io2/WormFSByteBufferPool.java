/*
 * Pools Hadoop ByteBuffers, heap or direct, so released buffers can serve later requests of
 * similar size. Direct buffers wrap raw native memory through reflection, or SharedBuffer objects
 * in debug malloc mode, and are freed explicitly rather than by a cleaner. Each kind keeps two
 * trees holding the same cached buffers: one ordered by capacity for lookups and one by insertion
 * time for expiry. Every getBuffer miss and every putBuffer ends by evicting buffers cached for 10
 * seconds or more. Allocation totals are logged whenever they cross a 128 MiB boundary.
 */
package exa.io2;

import com.dalvaza.util.UnsafeUtils;
import com.dalvaza.util.buffer.SharedBuffer;
import com.google.common.collect.ComparisonChain;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.io.ByteBufferPool;
import org.apache.log4j.Logger;

public final class WormFSByteBufferPool implements ByteBufferPool {
  private static final Logger logger = Logger.getLogger("wormfs.bytebufferpool");

  /**
   * The int is negative, so widened to long it keeps bits 27 and up; counters differing under it
   * crossed a 128 MiB step, e.g. 120 MiB to 130 MiB.
   */
  private static final int ALLOC_SIZE_LOGGING_MASK = 0xf8000000;
  private static final Constructor<?> BYTE_BUFFER_CONSTRUCTOR;
  private static final Field BYTE_BUFFER_ADDRESS_FIELD;

  static {
    // Resolves the private DirectByteBuffer(long, int) constructor and Buffer's address field
    // once; if any is missing, class initialization fails with a RuntimeException.
    try {
      Class<?> clazz = Class.forName("java.nio.DirectByteBuffer");
      BYTE_BUFFER_CONSTRUCTOR = clazz.getDeclaredConstructor(
          Long.TYPE, Integer.TYPE);
      BYTE_BUFFER_CONSTRUCTOR.setAccessible(true);
      BYTE_BUFFER_ADDRESS_FIELD = Buffer.class.getDeclaredField("address");
      BYTE_BUFFER_ADDRESS_FIELD.setAccessible(true);
    } catch (ClassNotFoundException ex) {
      throw new RuntimeException(ex);
    } catch (NoSuchFieldException ex) {
      throw new RuntimeException(ex);
    } catch (NoSuchMethodException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * True if debug malloc mode.
   */
  private boolean debugMalloc = false;
  /**
   * True if need to check debug malloc mode.
   */
  private boolean needDebugMallocCheck = true;

  /**
   * Map a java.nio.ByteBuffer to its SharedBuffer parent. The map is
   * accessed using long value obtained with getAddress(ByteBuffer).
   * This map is not used unless debug malloc mode is enabled.
   */
  private final HashMap<Long, SharedBuffer> sharedBufferMap = new HashMap<Long, SharedBuffer>();

  /**
   * @return True if debug mode for malloc/realloc/recalloc/free.
   */
  private boolean isDebugMalloc() {
    // The environment is read on the first call only and the answer cached: NG=debugmalloc or
    // DEBUG_MALLOC=1 enables the mode.
    if (needDebugMallocCheck) {
      String ng = System.getenv("NG");
      if (ng != null && ng.equals("debugmalloc")) {
        debugMalloc = true;
      } else {
        String envdbm = System.getenv("DEBUG_MALLOC");
        if (envdbm != null && envdbm.equals("1")) {
          debugMalloc = true;
        }
      }
      needDebugMallocCheck = false;
    }
    return debugMalloc;
  }

  private static long getAddress(ByteBuffer buffer) {
    try {
      // The native address a direct buffer wraps, used both as the sharedBufferMap key and as the
      // pointer given to freeMemory.
      return BYTE_BUFFER_ADDRESS_FIELD.getLong(buffer);
    } catch (IllegalAccessException ex) {
      throw new RuntimeException(ex);
    }
  }

  private ByteBuffer allocateDirectWithoutCleaner(int length) {
    if (!isDebugMalloc()) {
      try {
        // No cleaner is attached, so this memory is reclaimed only by releaseDirectWithoutCleaner,
        // not by garbage collection of the buffer.
        long address = UnsafeUtils.UNSAFE.allocateMemory(length);
        ByteBuffer buffer = (ByteBuffer)BYTE_BUFFER_CONSTRUCTOR.newInstance(address,
            length);
        return buffer;
      } catch (IllegalAccessException ex) {
        throw new RuntimeException(ex);
      } catch (InstantiationException ex) {
        throw new RuntimeException(ex);
      } catch (InvocationTargetException ex) {
        throw new RuntimeException(ex);
      }
    }
    // Allocate a new SharedBuffer and record it.
    SharedBuffer shared = new SharedBuffer(length);
    java.nio.ByteBuffer bb = shared.getByteBuffer();
    sharedBufferMap.put(getAddress(bb), shared);
    return bb;
  }

  private void releaseDirectWithoutCleaner(ByteBuffer buffer) {
    if (!isDebugMalloc()) {
      long address = getAddress(buffer);
      UnsafeUtils.UNSAFE.freeMemory(address);
    } else {
      long address = getAddress(buffer);
      // The buffer must have been allocated here in debug mode, so that its address is in the map.
      SharedBuffer shared = sharedBufferMap.get(address);
      // Remove the shared buffer from the recorded map,
      sharedBufferMap.remove(address);
      shared.destroy();
    }
  }

  /**
   * Number of nanoseconds in one second.
   */
  private static final long NANOSECONDS_IN_SECOND = 1000L * 1000L * 1000L;

  /**
   * Number of bytes allocated for direct/heap buffers.
   */
  private final AtomicLong directCounter = new AtomicLong();
  /**
   * Counts bytes the pool allocated and has not evicted, whether handed out or cached; it grows in
   * getBuffer and shrinks only in cleanCache.
   */
  private final AtomicLong heapCounter = new AtomicLong();
  /**
   * Number of bytes unused for direct/heap buffers.
   */
  private final AtomicLong directUnusedBufferSize = new AtomicLong();
  /**
   * The cached share of the allocated bytes: it grows in putBufferInCache and shrinks on reuse or
   * eviction.
   */
  private final AtomicLong heapUnusedBufferSize = new AtomicLong();

  /**
   * Listing of buffers indexed by their capacities, and their
   * insertionTime.
   */
  private final TreeMap<Key, ByteBuffer> heapBuffers
      = new TreeMap<Key, ByteBuffer>();
  /**
   * Each shown insert or removal updates a capacity tree and its reverse tree together, with
   * mirrored keys.
   */
  private final TreeMap<Key, ByteBuffer> directBuffers
      = new TreeMap<Key, ByteBuffer>();

  /**
   * Listing of buffers indexed by their insertionTime, and their
   * capacities.
   */
  private final TreeMap<ReverseKey, ByteBuffer> directReverseBuffers
      = new TreeMap<ReverseKey, ByteBuffer>();
  private final TreeMap<ReverseKey, ByteBuffer> heapReverseBuffers
      = new TreeMap<ReverseKey, ByteBuffer>();

  /**
   * Key used to order buffers by size.
   */
  private final static class Key implements Comparable<Key> {
    private final int capacity;
    private final long insertionTime;

    Key(int capacity, long insertionTime) {
      this.capacity = capacity;
      this.insertionTime = insertionTime;
    }

    public ReverseKey getReverse() {
      return new ReverseKey(insertionTime, capacity);
    }

    /**
     * Capacity ascending, then insertionTime descending, e.g. (4096, t=5) < (4096, t=2) < (8192,
     * t=9).
     */
    @Override
    public int compareTo(Key other) {
      return ComparisonChain.start()
          .compare(capacity, other.capacity)
          .compare(other.insertionTime, insertionTime)
          .result();
    }

    /**
     * Equal only when capacity and insertionTime both match; putBufferInCache relies on this to
     * detect clashes.
     */
    @Override
    public boolean equals(Object rhs) {
      if (rhs == null) {
        return false;
      }
      try {
        Key o = (Key) rhs;
        return compareTo(o) == 0;
      } catch (ClassCastException e) {
        return false;
      }
    }

    @Override
    public int hashCode() {
      return ("" + capacity + "-" + insertionTime).hashCode();
    }
  }

  /**
   * Key used to order buffers by age.
   */
  private final static class ReverseKey implements Comparable<ReverseKey> {
    private final int capacity;
    private final long insertionTime;

    ReverseKey(long insertionTime, int capacity) {
      this.insertionTime = insertionTime;
      this.capacity = capacity;
    }

    public long getInsertionTime() {
      return insertionTime;
    }
    public int getCapacity() {
      return capacity;
    }

    public Key getReverse() {
      return new Key(capacity, insertionTime);
    }

    /**
     * Oldest first, with capacity breaking ties; cleanCache depends on this to stop at the first
     * young entry.
     */
    @Override
    public int compareTo(ReverseKey other) {
      return ComparisonChain.start()
          .compare(insertionTime, other.insertionTime)
          .compare(capacity, other.capacity)
          .result();
    }

    @Override
    public boolean equals(Object rhs) {
      if (rhs == null) {
        return false;
      }
      try {
        ReverseKey o = (ReverseKey) rhs;
        return compareTo(o) == 0;
      } catch (ClassCastException e) {
        return false;
      }
    }

    @Override
    public int hashCode() {
      return ("" + capacity + "-" + insertionTime).hashCode();
    }
  }

  private final TreeMap<Key, ByteBuffer> getBufferTree(
      boolean direct) {
    return direct ? directBuffers : heapBuffers;
  }

  private final TreeMap<ReverseKey, ByteBuffer> getBufferReverseTree(
      boolean direct) {
    return direct ? directReverseBuffers : heapReverseBuffers;
  }

  private AtomicLong getAllocCounter(boolean direct) {
    return direct ? directCounter : heapCounter;
  }

  private AtomicLong getUnusedBufferSize(boolean direct) {
    return direct ? directUnusedBufferSize : heapUnusedBufferSize;
  }

  private synchronized ByteBuffer getCachedBuffer(boolean direct, int length) {
    TreeMap<Key, ByteBuffer> tree = getBufferTree(direct);

    // ceilingEntry returns the least key not below (length, 0), so its capacity is at least
    // length. It is accepted only if the capacity is at most twice length: for length 1000, an
    // 1800-byte buffer is reused, but a 2500-byte one is not and the caller allocates. The buffer
    // comes back with its full capacity and its position and limit as they were when it was put
    // back.
    Entry<Key, ByteBuffer> entry = tree.ceilingEntry(new Key(length, 0));

    if (entry != null && entry.getValue().capacity()
        <= (2 * length)) {
      tree.remove(entry.getKey());
      TreeMap<ReverseKey, ByteBuffer> reverseTree =
          getBufferReverseTree(direct);
      reverseTree.remove(entry.getKey().getReverse());
      // The buffer leaves the cache but stays in the allocation counter, since a caller now owns
      // it.
      getUnusedBufferSize(direct).addAndGet(-entry.getValue().capacity());

      return entry.getValue();
    }

    return null;
  }

  private synchronized void cleanCache(boolean direct) {
    // The reverse tree is ascending by time, so the loop stops at the first entry younger than 10
    // seconds; every later entry is younger still.
    long currentTime = System.nanoTime();

    TreeMap<ReverseKey, ByteBuffer> reverseTree = getBufferReverseTree(direct);
    TreeMap<Key, ByteBuffer> tree = getBufferTree(direct);

    Iterator<Map.Entry<ReverseKey, ByteBuffer>> iterator =
        reverseTree.entrySet().iterator();

    while (iterator.hasNext()) {
      Entry<ReverseKey, ByteBuffer> entry = iterator.next();
      if (currentTime - entry.getKey().getInsertionTime()
          < (10 * NANOSECONDS_IN_SECOND)) {
        break;
      }
      // Removal goes through the iterator, then the capacity tree drops the mirrored Key.
      iterator.remove();
      tree.remove(entry.getKey().getReverse());
      // TODO Maintain our own pool of SharedBuffer?
      if (direct) {
        // Only direct memory needs explicit release; heap buffers are left to garbage collection.
        releaseDirectWithoutCleaner(entry.getValue());
      }

      AtomicLong counter = getAllocCounter(direct);
      long counterBefore = counter.get();
      long counterAfter = counter.addAndGet(-entry.getKey().getCapacity());
      getUnusedBufferSize(direct).addAndGet(-entry.getKey().getCapacity());

      logNewSize("Remove", direct, counterBefore, counterAfter);
    }
  }

  private synchronized void putBufferInCache(ByteBuffer buffer) {
    boolean direct = buffer.isDirect();
    TreeMap<Key, ByteBuffer> tree = getBufferTree(direct);
    TreeMap<ReverseKey, ByteBuffer> reverseTree = getBufferReverseTree(direct);

    // Retries with a fresh nanoTime until the key is unused, so an already cached buffer with the
    // same capacity and time is never overwritten.
    while (true) {
      Key key = new Key(buffer.capacity(), System.nanoTime());
      if (!tree.containsKey(key)) {
        tree.put(key, buffer);
        reverseTree.put(key.getReverse(), buffer);
        break;
      }
    }

    // Only the unused total grows; the allocation counter already counted this buffer when
    // getBuffer created it.
    getUnusedBufferSize(direct).addAndGet(buffer.capacity());
  }

  private void logNewSize(String action, boolean direct, long counterBefore, long counterAfter) {
    // Megabytes use integer division, e.g. 140000000 bytes prints 133M.
    if ((counterBefore&ALLOC_SIZE_LOGGING_MASK) !=
        (counterAfter&ALLOC_SIZE_LOGGING_MASK)) {
      logger.info(action + ": New " + (direct ? "direct " : "") +
                  "byte buffer allocated size:" +
                  (counterAfter/1024/1024) + "M" +
                  ", unused buffers:" +
                  (getUnusedBufferSize(direct).get()/1024/1024) +
                  "M");
    }
  }

  @Override
  public ByteBuffer getBuffer(boolean direct, int length) {
    ByteBuffer buffer = getCachedBuffer(direct, length);
    if (buffer != null) {
      return buffer;
    }

    // A miss allocates exactly the requested length, and only then evicts old entries of the same
    // kind.
    buffer = direct ? allocateDirectWithoutCleaner(length) : ByteBuffer.allocate(length);

    AtomicLong counter = getAllocCounter(direct);
    long counterBefore = counter.get();
    long counterAfter = counter.addAndGet(length);

    logNewSize("Add", direct, counterBefore, counterAfter);

    cleanCache(direct);

    return buffer;
  }

  @Override
  public void putBuffer(ByteBuffer buffer) {
    // The buffer is cached under its capacity, not its limit; being under 10 seconds old, it
    // survives the eviction that follows.
    putBufferInCache(buffer);
    cleanCache(buffer.isDirect());
  }
}
