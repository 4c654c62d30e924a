package exa.io2;

import java.io.IOException;
import java.nio.Buffer;

/**
 * Compressed input passes to native code in chunks of at most directBufferSize bytes. Decoded
 * output is drained from a second direct buffer of the same size.
 */
public class FastLZDecompressor {

	private static final int DEFAULT_DIRECT_BUFFER_SIZE = 64 * 1024;
	// Buffer for compressed data
	private int directBufferSize;
	private Buffer compressedDirectBuf = null;

	// Length of compressed data stored in above buffer
	private int compressedDirectBufLen;

	// Buffer for uncompressed data
	private Buffer uncompressedDirectBuf = null;

	// User input data (compressed)
	private byte[] userBuf = null;

	// Offset into userBuf
	private int userBufOff = 0;

	// Size of userBuf
	private int userBufLen = 0;

	//Flag to indicate whether the input stream is finished.
	private boolean finished; 
	/**
	 * Whether fastlz native library is loaded
	 */
	private static boolean nativeFastLZLoaded = false;
	
	/**
	 * Get whether fastlz native library is loaded
	 * @return true if fastlz native library is loaded, false otherwise
	 */
	public static boolean isNativeFastLZLoaded() {
		return nativeFastLZLoaded;
	}
	
	private static Class clazz = FastLZDecompressor.class;

	static {
		try {
			FastLZNativeCodeLoader.isNativeCodeLoaded();
			nativeFastLZLoaded = true;
		} catch (Throwable t) {
			throw new RuntimeException("FastLZ native library is not available");
		}
	}
	
	/**
	 * Create a new {@link FastLZDecompressor}.
	 */
	public FastLZDecompressor(int directBufferSize) {
		this.directBufferSize = directBufferSize;
		compressedDirectBuf = java.nio.ByteBuffer.allocateDirect(directBufferSize);
		uncompressedDirectBuf = java.nio.ByteBuffer.allocateDirect(directBufferSize);
		// Setting position to capacity makes remaining() zero, so the output buffer counts as
		// empty until the first native call.
		uncompressedDirectBuf.position(directBufferSize);
	}
	
	/**
	 * Creates a new decompressor.
	 */
	public FastLZDecompressor() {
		this(DEFAULT_DIRECT_BUFFER_SIZE);
	}
	
	/**
	 * Sets input data for decompression.
	 * This should be called if and only if {@link #needsInput()} returns
	 * <code>true</code> indicating that more input data is required.
	 * (Both native and non-native versions of various Decompressors require
	 * that the data passed in via <code>b[]</code> remain unmodified until
	 * the caller is explicitly notified--via {@link #needsInput()}--that the
	 * buffer may be safely modified. With this requirement, an extra
	 * buffer-copy can be avoided.)
	 * 
	 * @param b Input data
	 * @param off Start offset
	 * @param len Length
	 */
	public void setInput(byte[] b, int off, int len) {
		if (b == null) {
			throw new NullPointerException();
		}
		// The check is written as off > b.length - len so that off + len cannot overflow int.
		if (off < 0 || len < 0 || off > b.length - len) {
			throw new ArrayIndexOutOfBoundsException();
		}

		// b is held by reference, not copied, so the caller must leave it unchanged until
		// needsInput returns true.
		this.userBuf = b;
		this.userBufOff = off;
		this.userBufLen = len;
		setInputFromSavedData();

		// Reinitialize fastlz's output direct-buffer 
		uncompressedDirectBuf.limit(directBufferSize);
		uncompressedDirectBuf.position(directBufferSize);
	}

	/**
	 * Load userBuf into compressedDirectBuf 
	 * up to max buffer size
	 */
	public synchronized void setInputFromSavedData() {

		// For example, with 150000 saved bytes and a 65536 buffer, successive calls load 65536,
		// then 65536, then 18928 bytes.
		compressedDirectBufLen = Math.min(userBufLen, directBufferSize);           


		// Reinitialize fastlz's input direct buffer
		compressedDirectBuf.rewind();
		((java.nio.ByteBuffer)compressedDirectBuf).put(userBuf, userBufOff, 
				compressedDirectBufLen);

		// Note how much data is being fed to fastlz
		userBufOff += compressedDirectBufLen;
		userBufLen -= compressedDirectBufLen;
	}



	public boolean needsInput() {
		// Consume remaining compressed data?
		// Need to return two error conditions
		// 1. If parent buffer is full and we need user input
		// 2. If we need to reset the parent buffer
		if (uncompressedDirectBuf.remaining() > 0) {
			return false;
		}

		// Decache which will refill parent buffer
		if (compressedDirectBufLen <= 0) {
			// Check if we have consumed all the input.
			if (userBufLen <= 0) {
				return true;
			} else {
				// The next chunk comes from the saved user array, so the caller is not asked for
				// input yet.
				setInputFromSavedData();
			}
		}

		return false;
	}

	/**
	 * Dummy implementation
	 */
	public void setDictionary(byte[] b, int off, int len) {
		// Do nothing
	}

	/**
	 * Dummy implementation
	 */
	public boolean needsDictionary(){
		return false;
	}

	/**
	 * Decides whether the decompression is finished.
	 * @return <code>true</code> if the data in the compressed file have been
	 * all decompressed.
	 */
	public boolean finished() {
		// Finished requires both that no saved input remains and that all decoded output has been
		// read.
		return (finished && uncompressedDirectBuf.remaining() == 0);
	}

	public int decompress(byte[] b, int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		}
		if (off < 0 || len < 0 || off > b.length - len) {
			throw new ArrayIndexOutOfBoundsException();
		}
		int n = 0;

		// Check if there is uncompressed data in parent buffer
		n = uncompressedDirectBuf.remaining();

		if (n > 0) {  

			// Buffered output is returned first, at most len bytes, without calling native code.
			n = Math.min(n, len);
			((java.nio.ByteBuffer)uncompressedDirectBuf).get(b, off, n);    

			return n;
		}

		if (compressedDirectBufLen > 0) { 
			/**
			 *  Re-initialize the direct uncompressed buffer for FastLZ
			 */
			uncompressedDirectBuf.rewind();
			uncompressedDirectBuf.limit(directBufferSize);

			n = decompressBytesDirect();
			// The limit is n, the byte count from the native call, so remaining() counts only
			// freshly decoded bytes.
			uncompressedDirectBuf.limit(n);

			// Finished is set once this chunk is the last of the saved user input.
			if (userBufLen <= 0) {
				finished = true;
			}
			// Get atmost 'len' bytes
			n = Math.min(n, len);
			((java.nio.ByteBuffer)uncompressedDirectBuf).get(b, off, n);
		}

		// Returns 0 when there is neither buffered output nor loaded compressed input.
		return n;
	}

	/**
	 * Dummy implementation
	 */
	public int getRemaining() {
		 return 0;
	}

	/**
	 * Resets everything including the input buffers (user and direct).
	 */
	public void reset() {
		finished = false;
		compressedDirectBufLen = 0;
		uncompressedDirectBuf.limit(directBufferSize);
		// Restores the same empty output state the constructor sets up.
		uncompressedDirectBuf.position(directBufferSize);
		userBufOff = userBufLen = 0;
	}

	public void end() {
		// nop
	}

	private native int decompressBytesDirect();
}
