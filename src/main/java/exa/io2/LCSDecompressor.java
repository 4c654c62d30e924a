package exa.io2;

import java.io.IOException;
import java.nio.Buffer;

public class LCSDecompressor {
  /**
   * 4 MiB (4194304 bytes) per buffer, so a default instance holds 8 MiB of direct memory.
   */
  private static final int DEFAULT_DIRECT_BUFFER_SIZE = 4 * 1024 * 1024;

  // Specify buffer size
  private int directBufferSize;

  /**
   * Holds one chunk of at most directBufferSize input bytes. compressedDirectBufLen counts the
   * valid bytes.
   */
  private Buffer compressedDirectBuf = null;
  private int compressedDirectBufLen;
  private Buffer uncompressedDirectBuf = null;

  // Buffers for input/output particular case
  private byte[] userBuf = null;
  private int userBufOff = 0, userBufLen = 0;
  private boolean finished;

  private static boolean nativeLCSLoaded = false;
  private static Class clazz = LCSDecompressor.class;
  
  static {
    try {
      // If the check throws, class initialization fails. If it returns false, the class still
      // loads and isNativeLCSLoaded() reports false.
      nativeLCSLoaded = LCSNativeCodeLoader.isNativeCodeLoaded();
    } catch (Throwable t) {
      throw new RuntimeException("LCS native library is not available");
    }
  }

  public static boolean isNativeLCSLoaded() {
    return nativeLCSLoaded;
  }

  /**
   * Creates a new decompressor using direct buffers of the given size.
   * 
   * @param _directBufferSize
   *          Size of the compressed and uncompressed direct buffers.
   */
  public LCSDecompressor(int _directBufferSize) {
    this.directBufferSize = _directBufferSize;
    this.compressedDirectBuf = java.nio.ByteBuffer.allocateDirect(directBufferSize);
    this.uncompressedDirectBuf = java.nio.ByteBuffer.allocateDirect(directBufferSize);
    // Setting position to capacity makes remaining() zero, so the output starts empty.
    uncompressedDirectBuf.position(directBufferSize);
  }
  
  public LCSDecompressor() {
    this(DEFAULT_DIRECT_BUFFER_SIZE);
  }

  /**
   * Sets input data for decompression. This should be called whenever #needsInput() returns
   * <code>true</code> indicating that more input data is required.
   * 
   * @param b
   *          Input data
   * @param off
   *          Start offset
   * @param len
   *          Length
   */
  public synchronized void setInput(byte[] b, int off, int len) {
    if (b == null) {
      throw new NullPointerException();
    }
    // Comparing against b.length - len avoids overflow. With off = 1 and len = Integer.MAX_VALUE,
    // off + len would wrap negative.
    if (off < 0 || len < 0 || off > b.length - len) {
      throw new ArrayIndexOutOfBoundsException();
    }

    // The caller's array is kept by reference. Its contents must not change until all of it has
    // been consumed.
    this.userBuf = b;
    this.userBufOff = off;
    this.userBufLen = len;
    // Only the first chunk is copied now. needsInput() copies the rest later.
    setInputFromSavedData();

    // Reinitialize the output direct buffer
    uncompressedDirectBuf.limit(directBufferSize);
    // Position at limit empties the output buffer, so any undelivered output is dropped.
    uncompressedDirectBuf.position(directBufferSize);
  }

  /**
   * Copy as much data from userBuf as fits into compressedDirectBuf
   */
  public synchronized void setInputFromSavedData() {
    // Chunks are capped at directBufferSize. For example, 10 MiB of input with 4 MiB buffers goes
    // in as 4, 4 and 2 MiB.
    compressedDirectBufLen = Math.min(userBufLen, directBufferSize);
    // Each chunk is written from position 0, overwriting the previous one.
    compressedDirectBuf.rewind();
    ((java.nio.ByteBuffer)compressedDirectBuf).put(userBuf, userBufOff, compressedDirectBufLen);

    // Advances the saved input past the bytes just copied.
    userBufOff += compressedDirectBufLen;
    userBufLen -= compressedDirectBufLen;
   
  }

  /**
   * @return true if a decompressor needs dictionary input.
   */
  public synchronized boolean needsDictionary() {
    return false;
  }

  /**
   * Returns <code>true</code> if the end of the compressed data output stream has been reached.
   * 
   * @return <code>true</code> if the end of the compressed data output stream has been reached.
   */
  public synchronized boolean finished() {
    // Requires both the end flag and fully drained output.
    return (finished && uncompressedDirectBuf.remaining() == 0);
  }

  /**
   * @return true if more input is needed for decompression.
   */
  public synchronized boolean needsInput() {
    // Returns true only when pending output, the current chunk and the saved input are all empty.
    // If only saved input remains, the next chunk is loaded as a side effect.
    if (uncompressedDirectBuf.remaining() > 0) return false;
    if (compressedDirectBufLen > 0) return false;
    else if (userBufLen > 0) { 
      setInputFromSavedData();
      return false;
    }
    return true;
  }

  /**
   * Dictionaries are not supported.
   * 
   * @throws UnsupportedOperationException always
   */
  public synchronized void setDictionary(byte[] bytes, int start, int length) {

    throw new UnsupportedOperationException("Not yet implemented !");
  }

  /**
   * Fills specified buffer with uncompressed data. Returns actual number of bytes of uncompressed data. A return value
   * of 0 indicates that {@link #needsInput()} should be called in order to determine if more input data is required.
   * 
   * @param b
   *          Buffer for the uncompressed data
   * @param off
   *          Start offset of the data
   * @param len
   *          Size of the buffer
   * @return The actual number of bytes of uncompressed data.
   */
  public synchronized int decompress(byte[] b, int off, int len)
  throws IOException {
    if (b == null) {
      throw new NullPointerException();
    }
    if (off < 0 || len < 0 || off > b.length - len) {
      throw new ArrayIndexOutOfBoundsException();
    }

    int n = 0;
               
    // Check if there is uncompressed data
    n = uncompressedDirectBuf.remaining();
    // Pending output is always drained before any further decompression.
    if (n > 0) {
      n = Math.min(n, len);
      ((java.nio.ByteBuffer)uncompressedDirectBuf).get(b, off, n);
      return n;
    }
    // Re-initialize the output direct buffer
    if (compressedDirectBufLen > 0) {
      // Reopens the whole output buffer for the native call.
      uncompressedDirectBuf.rewind();
      uncompressedDirectBuf.limit(directBufferSize);

      // Decompress data
      n = decompressBytesDirect(); 
      // Limit equals the decompressed count, so remaining() covers exactly the new output.
      uncompressedDirectBuf.limit(n);

      // Finished is set once no saved input remains beyond this chunk.
      if (userBufLen <= 0) {
        finished = true;
      }

      //Get atmost 'len' bytes
      n = Math.min(n, len);
      ((java.nio.ByteBuffer)uncompressedDirectBuf).get(b, off, n);
    }
    

    // This is 0 when there is neither pending output nor a compressed chunk.
    return n;
  }

  /**
   * Always returns 0.
   * 
   * @return 0
   */
  public synchronized int getRemaining() {
    // Give a lower bound
    return 0;
  }

  /**
   * Resets decompressor so that a new set of input data can be processed. 
   */
  public synchronized void reset() {
    // Drops pending output and saved input. The direct buffers are kept for reuse.
    finished = false;
    compressedDirectBufLen = 0;
    uncompressedDirectBuf.limit(directBufferSize);
    uncompressedDirectBuf.position(directBufferSize);

    userBufOff = userBufLen = 0;

  }

  /**
   * Does nothing.
   */
  public synchronized void end() { }
  
  /**
   * Decompresses between the two direct buffer fields and returns the number of bytes produced.
   */
  private native int decompressBytesDirect();
}
