package exa.io2;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;
import com.dalvaza.util.UnsafeUtils;
import com.dalvaza.util.buffer.ByteBufferFactory;
import com.dalvaza.util.buffer.DirectBufferProvider;
import com.dalvaza.util.buffer.ExternDirectBuffer;
import com.dalvaza.util.buffer.IByteBuffer;

import java.io.Closeable;
import java.io.IOException;

import javax.annotation.Nonnull;

import sun.misc.Unsafe;

/**
 * In memory representation of a file read from disk.
 * Use static methods openXxxx instead of an explicit constructor.
 *
 */
public class FileRAM extends GNINativeObject implements Closeable {
    static {
        System.loadLibrary(GNI.getLibraryName("exa.io2"));
    }

    /**
     * Class that provides thread-specific data.
     */
    public final class ThreadData extends GNINativeObject {
        /**
         * ThreadData is an inner class. Its native init is bound to the enclosing FileRAM, and it
         * has its own native object.
         */
        public ThreadData() {
            init(FileRAM.this);
            unsafe = UnsafeUtils.getUnsafe();
        }

        private native void init(FileRAM parent);
        public native int copyData(long offset, byte[] data, int off, int len) throws IOException;

        public int copyData(long offset, byte[] data) throws IOException {
            // Fills data from index 0 over its whole length; the count returned is whatever the
            // native copy reports.
            return copyData(offset, data, 0, data.length);
        }

        public native long mappingSize();

        public native long acquireDataAddrEx(long offset, long size) throws IOException;

        public native long acquireDataAddr() throws IOException;

        public native void releaseDataAddr(long dataAddr);

        public IByteBuffer acquireByteBuffer() throws IOException {
            // The buffer wraps a native address spanning mappingSize bytes. It must be handed back
            // through releaseByteBuffer.
            ExternDirectBuffer buf = new ExternDirectBuffer(acquireDataAddr(), mappingSize());
            return ByteBufferFactory.newUnsafeByteBuffer(buf);
        }
        
        public void releaseByteBuffer(@Nonnull IByteBuffer buffer) {
            // Only buffers backed by a DirectBufferProvider, as acquireByteBuffer builds, are
            // accepted. Any other buffer throws before the native release.
            if (!(buffer.getProvider() instanceof DirectBufferProvider)) {
                throw new RuntimeException("Only acquired buffer can be released!");
            }
            DirectBufferProvider direct = (DirectBufferProvider) buffer.getProvider();
            // Releases by the address of the wrapped direct buffer, which is the address
            // acquireDataAddr returned.
            releaseDataAddr(direct.getBuffer().getAddress());
            
        }

        public void release() {
            // Frees only this ThreadData's native object; the parent FileRAM stays open.
            nativeFinalize();            
        }
        
        public Unsafe unsafe;
    }

    public enum Types {
        /** Unused */
        None,
        /** Uses many pread syscalls */
        PRead,
        /** Uses one direct pread syscall */
        PReadDirect,
        /** File is mmaped */
        MMap,
        /** File is in page cache (user managed) */
        PageCache,

        /** Optimized read() */
        Sequential,
        /** Raw read() */
        Legacy,
        /** Data is already provided by someone else */
        Wrapper,
        /** Zero sized*/
        Empty,
    }

    /**
     * Advice values for openMMap. The three-argument overload uses MEMORYADVISE_RANDOM (2).
     */
    public static final int
        MEMORYADVISE_NORMAL = 0,
        MEMORYADVISE_SEQUENTIAL = 1,
        MEMORYADVISE_RANDOM = 2;
    
    // Hidden constructor
    FileRAM() {}

    /**
     * Each openXxx factory calls exactly one of these on a new instance, so the open mode is fixed
     * when the object is created.
     */
    private native void mmap(String filename, boolean lock, boolean load, int advice) throws IOException;
    private native void seq(String filename) throws IOException;
    private native void direct(String filename) throws IOException;
    private native void random(String filename) throws IOException;
    private native void pageCache(String filename, PageCache cache) throws IOException;

    public static FileRAM openMMap(String fileName, boolean lock, boolean load) throws IOException {
        return openMMap(fileName, lock, load, MEMORYADVISE_RANDOM);
    }

    /**
     * Open a file which is mapped in memory.
     * @param fileName the file name.
     * @param lock passed to the native mapping.
     * @param load passed to the native mapping.
     * @param advice one of the MEMORYADVISE_* values.
     * @return a {@link FileRAM} of type MMap.
     * @throws IOException if the file cannot be mapped.
     */
    public static FileRAM openMMap(String fileName, boolean lock, boolean load, int advice) throws IOException {
        FileRAM file = new FileRAM();
        file.mmap(fileName, lock, load, advice);
        return file;
    }

    public static FileRAM openSequential(String filename) throws IOException {
        FileRAM ret = new FileRAM();
        ret.seq(filename);
        return ret;
    }

    public static FileRAM openDirect(String filename) throws IOException {
        FileRAM ret = new FileRAM();
        ret.direct(filename);
        return ret;
    }

    public static FileRAM openRandom(String filename) throws IOException {
        FileRAM ret = new FileRAM();
        ret.random(filename);
        return ret;
    }

    public static FileRAM openPageCache(String filename, PageCache cache) throws IOException {
        FileRAM ret = new FileRAM();
        // Keeping the cache in a field keeps the PageCache reachable for as long as this FileRAM
        // lives.
        ret.cache = cache;
        ret.pageCache(filename, cache);
        return ret;
    }

    /**
     * Release the native file
     */
    public void close() {
        // Frees only this file's native object. ThreadData instances are separate native objects
        // and need their own release.
        nativeFinalize();
    }

    private PageCache cache;
}
