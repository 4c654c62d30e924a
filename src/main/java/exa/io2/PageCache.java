package exa.io2;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIObject;

import java.io.IOException;

public class PageCache extends GNIObject {
  static {
    System.loadLibrary(GNI.getLibraryName("exa.io2"));
  }

  private PageCache(PageCacheManager manager) {
    // Holds the manager so it stays reachable for the cache's lifetime.
    this.manager = manager;
  }

  /**
   * Used by fromConfig, where no manager is held.
   */
  private PageCache() {
    this(null);
  }

  private native void initFromManager(
    PageCacheManager manager,
    long maxByteSize,
    long pageSize,
    long maxLoss,
    long maxCommitedDirty,
    long minCommitedDirty,
    long maxIoWrite,
    int maxOpenFiles,
    String hugeTlbFsPath
  ) throws IOException;

  public static PageCache fromManager(
    PageCacheManager manager,
    long maxByteSize,
    long pageSize,
    long maxLoss,
    long maxCommitedDirty,
    long minCommitedDirty,
    long maxIoWrite,
    int maxOpenFiles,
    String hugeTlbFsPath
  ) throws IOException {
    // The Java object exists before native init. If init throws, the caller never receives it.
    PageCache pc = new PageCache(manager);
    pc.initFromManager(manager, maxByteSize, pageSize, maxLoss,
      maxCommitedDirty, minCommitedDirty, maxIoWrite, maxOpenFiles, hugeTlbFsPath);
    return pc;
  }

  // overload with default values
  public static PageCache fromManager(PageCacheManager manager)
  throws IOException {
    // 128 MiB in 8192-byte pages gives 16384 pages. The minimum dirty size (8 MiB) stays below the
    // maximum (32 MiB).
    return fromManager(manager,
      128 * 1024 * 1024, // 128 mb
      8192, // page size of 8kb
      32 * 1024 * 1024, // can lose maximum 32 mb during crashes
      32 * 1024 * 1024, // can have maximum 32 mb dirty at a time
      8 * 1024 * 1024, // always keep dirty less than 8 mb
      32 * 1024 * 1024, // request less than 32 mb at a time from the kernel
      256, // 256 file opened max at a time for this pagecache
      null // no hugetlbfs mount
    );
  }

  private native void initFromConfig(String configName) throws IOException;

  public static PageCache fromConfig(String configName) throws IOException {
    // Settings come from the named config instead of explicit arguments.
    PageCache pc = new PageCache();
    pc.initFromConfig(configName);
    return pc;
  }

  public static PageCache fromDefaultManager() throws IOException {
    // Uses the file manager with the default sizes above.
    return PageCache.fromManager(PageCacheManager.newFileManager());
  }

  public native PageCacheStats getStatistics();

  /**
   * Checkpoint current size
   */
  public native void release();

  @SuppressWarnings("unused")
  private PageCacheManager manager;
}
