package exa.io2.fs;

import com.google.common.collect.HashBiMap;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/** This needs to be called directly by clients, instead of instantiating a WormFS. */
public class WormFSFactory {
  private static final Logger logger = Logger.getLogger("wormfs.factory");

  /**
   * Cached read-write WormFS, keyed by normalized URI string without user info, query or fragment.
   * A BiMap needs unique values; CachedWormFS equality uses only its fs, so destroy(WormFS) can
   * remove an entry through inverse().
   */
  private static final HashBiMap<String,CachedWormFS> _fs= HashBiMap.create(5); // read write WormFS
  /**
   * Separate map so one path can be open read-only and read-write at the same time. The nesting
   * check only compares paths within one map.
   */
  private static final HashBiMap<String,CachedWormFS> _fsro = HashBiMap.create(5); // read-only WormFS

  private static boolean xmmapInitialized = false;

  private static int sharedMemoryModeFactor = Integer.getInteger("SHARED_MEMORY_FACTOR", 1);
  private static String xmmapCachePath = System.getProperty("LOCAL_CACHE_PATH", null);
  private static long xmmapCacheSize = Long.getLong("LOCAL_CACHE_SIZE",0);
  private static boolean xmmapEnabled = true;
  private static boolean forceFullMappingAcquirePtr = true;

  static {
      // An unset (0) or explicit size below 1 GiB is replaced by the default, which is 2x physical
      // RAM rounded up to a GiB.
      if(xmmapCacheSize < 1024*1024*1024) {
         xmmapCacheSize = getDefaultCacheSize();
      }

  }

  /** Set the local cache path
    * @param path the path to the local cache
    */
  public static synchronized void setLocalCachePath(String path){
      // Once an HDFS WormFS has been opened, the cache settings are fixed, because they were
      // passed to its constructor.
      if(xmmapInitialized){
          throw new RuntimeException("Local cache path can not be changed after the cache has been initialized");
      }
      xmmapCachePath=path;
  }

  /** disable the XMMAP
    */
  public static synchronized void disableXMMAP(){
      if(xmmapInitialized){
          throw new RuntimeException("xmmap can't be disabled after the cache has been initialized");
      }
      xmmapEnabled=false;
  }
    
  /** disable the force full mapping
    */
  public static synchronized void disableForceFullMappingAcquirePtr() {
    // This can still be changed after initialization, but only WormFS opened later see the new
    // value.
    forceFullMappingAcquirePtr = false;
  }


  /** Configure the xmmap cache for multi-process usage
    * @param factor total memory of xmmap cache is divided by this factor.
    */
  public static synchronized void shareCacheWithOtherProcesses(int factor){
      if(xmmapInitialized){
          throw new RuntimeException("xmmap can't be configured after the cache has been initialized");
      }
      sharedMemoryModeFactor=factor;
      //Check if LOCAL_CACHE_SIZE has been changed
      if(Long.getLong("LOCAL_CACHE_SIZE", 0L)==0L){
        // A factor of 0 throws ArithmeticException here.
        xmmapCacheSize=getDefaultCacheSize()/factor;
        if((xmmapCacheSize&0x3fffffff)!=0){
          // Rounds down to a multiple of 1 GiB. Example: 32 GiB RAM gives a 64 GiB default; with
          // factor 3 that is 21.33 GiB, which becomes 21 GiB. A result under 1 GiB becomes 0 and
          // throws.
          xmmapCacheSize= xmmapCacheSize&(~((long)0x3fffffff)); // Rounds to 1 GB
          if(xmmapCacheSize==0) {
            throw new RuntimeException("the xmmap cache is shared with too many processes: increase cache size or decrease number of processes");
          }
        }
      }
  }

  /**
   * Gives default calculated xmmap cache size.
   * 2x RAM
   * @return default cache size
   */
  private static long getDefaultCacheSize(){
    // Uses the com.sun.management extension of the MXBean, so this requires a JVM that provides
    // it.
    long xmmapCacheSize = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).
            getTotalPhysicalMemorySize();

    xmmapCacheSize*=2;

    //Align on 1 GB boundary
    if((xmmapCacheSize&0x3fffffff)!=0){
      // Adding 2^30-1 and then masking rounds up to the next GiB. Example: 15.6 GiB RAM gives 31.2
      // GiB, which becomes 32 GiB.
      xmmapCacheSize+=(long)0x3fffffff;
      xmmapCacheSize= xmmapCacheSize&(~((long)0x3fffffff)); // Rounds to 1 GB
    }
    return xmmapCacheSize;
  }

  private enum Kind { LOCAL, HDFS, MEMORY, CEPHFS };

  /** Forbidden. */
  protected WormFSFactory() {}

  /** Returns true if a WormFS exists for this URI. */
  public static synchronized boolean exists(String uri) {
    return exists(toURI(uri));
  }

  /** Returns true if a WormFS exists for this URI. */
  public static synchronized boolean exists(URI uri) {
    uri = normalize(uri);
    switch (getKind(uri)) {
      case HDFS:   return HDFSWormFS.fsExists(uri);
      case MEMORY: return MemoryWormFS.fsExists(uri);
      case CEPHFS: return CephWormFS.fsExists(uri);
      case LOCAL:  return LocalWormFS.fsExists(uri);
      default: throw new RuntimeException("Unexpected type");
    }
  }

  /**
   * Open a Read/Write WormFS for this uri string.
   * @param uri See {@link #get(java.net.URI)}
   */
  public static synchronized WormFS get(String uri) throws IOException {
    return get(toURI(uri));
  }

  /**
   * Open the given WormFS for this uri string.
   * @param uri See {@link #get(java.net.URI)}
   * @param readOnly See {@link #get(java.net.URI, boolean)}
   */
  public static synchronized WormFS get(String uri, boolean readOnly) throws IOException {
    return get(toURI(uri), readOnly);
  }

  /** Create a valid file uri from a path , taking into account some special characters
   * like spaces and backslash.
   * @param uri the URI of the file to retrieve (a file uri is first assumed, before considering the scheme in the uri)
   */
  private static URI toURI(String uri) {
    try {
      // Handle UNC
      if (uri.contains("\\\\")) {
        uri = Paths.get(uri).toUri().toString();
      }

      // Handle simple local Windows pathname
      if (uri.contains(":\\")) {
        // An uri like "file://c:/" is invalid
        uri = "file:///" + uri.replace("\\", "/");
      }

      // Replace spaces
      uri = uri.replace(" ", "%20");

      return new URI(uri);
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Open the given WormFS for this URI in read/write mode.
   * @param uri accepted format :
   * <ul>
   *   <li>file:/// : a local filesystem. </li>
   *   <li> hdfs://serverpath : use user, port and query to configure it. </li>
   *   <li> memory:/// : nothing </li>
   *   <li> cephfs:/// : nothing </li>
   * </ul>
   */
  public static synchronized WormFS get(URI uri) throws IOException {
    return get(uri, false);
  }

  /**
   * Open the given WormFS for this URI.
   * @param uri see {@link #get(java.net.URI)}
   * @param readOnly true to get a read-only WormFS
   */
  public static WormFS get(URI uri, boolean readOnly) throws IOException {
    return get(uri, readOnly, true);
  }

  /**
   * Open the given WormFS for this URI with the given readonly flag and with use of aggregation by default.
   * @param uri see {@link #get(java.net.URI)}
   * @param readOnly true to get a read-only WormFS
   */
  public static WormFS getAsAggregatedByDefault(URI uri, boolean readOnly) throws IOException {
    return get(uri, readOnly, true, true, "seeWormFSFactory");
  }

  /**
   * Open the given WormFS for this URI with the given readonly flag and extraIdentifier.
   * @param uri see {@link #get(java.net.URI)}
   * @param readOnly true to get a read-only WormFS
   * @param extraIdentifier identifier passed to the underlying WormFS
   */
  public static WormFS get(URI uri, boolean readOnly, String extraIdentifier) throws IOException {
    return get(uri, readOnly, true, false, extraIdentifier);
  }

  /**
   * Internal getter for newer WormFS.
   * @param uri
   * @param readOnly
   * @param create if true then a new WormFS will be written implicitly
   */
  protected static synchronized WormFS get(URI uri, boolean readOnly, boolean create) throws IOException {
    return get(uri, readOnly, create, false, "seeWormFSFactory");
  }

  /**
   * Internal getter. Create a new WormFS if necessary.
   * @param uri
   * @param readOnly
   * @param create If true then a new WormFS will be opened; otherwise null will be returned if the WormFS is not cached
   */
  protected static synchronized WormFS get(URI uri, boolean readOnly, boolean create, boolean defaultForAggregated, String extraIdentifier) throws IOException {
    logger.debug("Try to get WormFS for '" + uri.toASCIIString() + "'");
    // Handle the use of AWormFS
    String fragment = uri.getFragment();
    int checksum = getChecksum(uri);

    uri = normalize(uri);
    // Two URIs that differ only in user info, query or fragment share one cache entry. The
    // checksum below catches any difference in those options.
    String pathURI = stripConfig(uri).toASCIIString(); // We use only URI without its user/query (configuration) to store cached WormFS
    HashBiMap<String,CachedWormFS> map = readOnly ? _fsro : _fs;

    /* We need to be sure that there's no nested WormFS,
     * since they would overlap each other and show inconsistent results
     */
    assertNotNested(pathURI, map.keySet());
    CachedWormFS cachedFS = map.get(pathURI);

    if (cachedFS == null) {
      // Used by cached(): only look up, never open.
      if (!create) return null;
      // Efectively open the WormFS
      BaseWormFS rootFS;
      switch (getKind(uri)) {
        case HDFS:
          // userinfo = username:password ; query = specific-fs-url parameters
          if(xmmapCachePath==null && xmmapEnabled){
            throw new RuntimeException("LOCAL_CACHE_PATH property should be defined");
          }
          // Set before the constructor runs, so the cache settings are locked even if opening
          // fails.
          xmmapInitialized=true;
          rootFS = new HDFSWormFS(uri, readOnly, xmmapEnabled, xmmapCachePath==null?"":xmmapCachePath, extraIdentifier, xmmapCacheSize, sharedMemoryModeFactor, forceFullMappingAcquirePtr);
          break;
        case MEMORY:
          rootFS = new MemoryWormFS(uri, readOnly);
          break;
        case CEPHFS:
          rootFS = new CephWormFS(uri, readOnly);
          break;
        case LOCAL:
          boolean forceDirectio = false;
          // force_directio is only read for local file systems, e.g. "#force_directio=true".
          if (fragment != null) {
            Map<String, String> options = parseFragment(fragment);
            if (    options.containsKey("force_directio")
                 && Boolean.parseBoolean(options.get("force_directio"))) {
              forceDirectio = true;
            }
          }
          rootFS = new LocalWormFS(uri, readOnly, forceDirectio);
          break;
        default: throw new RuntimeException("Unexpected type");
      }

      // Check the remaining options if present
      boolean useAggregatedWormFS = defaultForAggregated;
      Map<String, String> options = null;
      if (fragment != null) {
        options = parseFragment(fragment);
        // A fragment value "aggregated=true/false" overrides defaultForAggregated.
        if (options.containsKey("aggregated")) {
          useAggregatedWormFS = Boolean.parseBoolean(options.get("aggregated"));
        }
      }

      if (useAggregatedWormFS) {
        rootFS = new AggregatedWormFS(rootFS, true);

        ((AggregatedWormFS) rootFS).setNoDefaultGeneration(true);
        ((AggregatedWormFS) rootFS).setNoDeletes(true);
        // A non-numeric value throws NumberFormatException.
        if (options != null && options.containsKey("maxMemoryFileSize")) {
          ((AggregatedWormFS) rootFS).setMaxMemoryFileSize(Long.parseLong(options.get("maxMemoryFileSize")));
        }
        if (!readOnly) {
          AggregatedWormFS aggFs = (AggregatedWormFS) rootFS;

          // Scan for usual files which may need to be migrated standard -> aggregated
          boolean toMigrate = true;
          boolean empty = true;
          // A top-level entry containing "/awormfsgen" means the directory is already aggregated.
          // An empty directory is not migrated either.
          for (WormFSDEntry entry: aggFs.getParent().list(false)) {
            empty = false;
            if (entry.path.contains("/awormfsgen")) {
              // Exclude repository that already have awormfsgen set
              toMigrate = false;
            }
          }
          if (toMigrate && !empty) {
            logger.info("Will migrate standard WormFS to aggregated.");

            // Collect the alien regular files to migrate
            List<String> toBeMigrated     = new ArrayList<>();
            List<String> toBeMigratedUUid = new ArrayList<>();
            for (WormFSDEntry entry: aggFs.getParent().list(true)) {
              if (aggFs.isAlienFile(entry.path) && entry.isFile()) {
                logger.info("Moving " + entry.path + (entry.isDirectory() ? "(directory)" : "(file)") + " to migrated aggregate.");
                // Files ending in "uuid" go to their own "uuid" generation; all others go to
                // "migrated".
                if (entry.path.endsWith("uuid")) {
                  toBeMigratedUUid.add(entry.path);
                } else {
                  toBeMigrated.add(entry.path);
                }
              }
            }
            // If only uuid files are found, nothing is committed.
            if (toBeMigrated.size() > 0) {
              WormFSWriter     [] wToBeMigrated     = aggFs.newAlienFiles(toBeMigrated    .toArray(new String[0]));
              WormFSWriter     [] wToBeMigratedUUid = aggFs.newAlienFiles(toBeMigratedUUid.toArray(new String[0]));
              aggFs.commitFilesTo("migrated", wToBeMigrated);
              aggFs.commitFilesTo("uuid", wToBeMigratedUUid);
              // Both generations are committed together, after both sets of files were written.
              aggFs.commitGenerations(new String[]{"migrated","uuid"});
            }
          }
           
        }
        ((AggregatedWormFS) rootFS).setHiddenGeneration(true);
      }

      // Insert the WormFS in the maps to be accessible in the future
      cachedFS = new CachedWormFS(rootFS, checksum);
      map.put(pathURI, cachedFS);
      logger.debug("Opens a new " + rootFS.getClass().getSimpleName() + " with readOnly=" + readOnly + " for '" + uri.toASCIIString() + "'");
      return rootFS;
    } else {
      // Check that the configuration in the checksum is the same as the one used to open it
      if (checksum != cachedFS.checksum) {
        throw new IllegalStateException("A WormFS is already opened at '" + pathURI + "' with different options");
      }
      // A cached read-only aggregated WormFS reloads its generations on every get, so it sees
      // commits made since it was opened.
      if (cachedFS.fs.isReadOnly() && cachedFS.fs instanceof AggregatedWormFS) {
        // In aggregated mode, force regen of generations if wanted wormfs is already in ro
        ((AggregatedWormFS) cachedFS.fs).reloadGenerations();
      }
      logger.debug("Returns a cached " + cachedFS.fs.getClass().getSimpleName() + " with readOnly=" + readOnly + " for '" + uri.toASCIIString() + "'");
      return cachedFS.fs;
    }
  }

  /**
   * Tells whether a WormFS has been created and cached by this factory.
   * @param uri a WormFS uri.
   * @param readOnly
   * @return true if the WormFS is cached.
   */
  public static boolean cached(URI uri, boolean readOnly) throws IOException {
    // Never opens a WormFS; the cache is only queried.
    return get(uri, readOnly, false) != null;
  }

  /** Create a dependant WormFS.
   * If called twice on the same uri, returns the first opened WormFS.
   * @param uri the uri. Can be the same as mainfs.
   * Important note: All the options are used in the checksum of the dependant FS,
   * not just the used one.
   * @param mainfs the main WormFS
   * @return the dependent WormFS
   */
  public static synchronized WormFS getDependant(String uri, WormFS mainfs) throws IOException {
    return getDependant(toURI(uri), mainfs);
  }

  /** Create a dependant WormFS.
   * If called twice on the same uri, returns the first opened WormFS.
   * @param uri the uri. Can be the same as mainfs.
   * Important note: All the options are used in the checksum of the dependant fs.
   * @param mainfs the main WormFS
   * @return the dependent WormFS
   */
  public static synchronized WormFS getDependant(URI uri, WormFS mainfs) throws IOException {
    int checksum = getChecksum(uri);

    // The checksum is taken first because normalize drops the fragment.
    uri = normalize(uri); // normalize after computing checksum for configuration
    String pathURI = stripConfig(uri).toASCIIString(); // We use only URI without its user/query (configuration) to store cached WormFS

    /* We need to be sure that there's no nested WormFS,
     * since they would overlap each other and show inconsistent results
     */
    assertNotNested(pathURI, _fs.keySet());
    // Dependant WormFS always live in the read-write map. An existing entry is returned without
    // comparing checksums.
    CachedWormFS cachedFS = _fs.get(pathURI);

    if (cachedFS == null) {
      // Efectively open the WormFS
      BaseWormFS rootFS;
      switch (getKind(uri)) {
        case LOCAL:
          // With an aggregated main WormFS, a plain LocalWormFS is opened instead of a dependant
          // one.
          if (mainfs instanceof AggregatedWormFS) {
            rootFS = new LocalWormFS(uri, false); // TODO: dependant and aggregated at the moment
            logger.warn("Dependant WormFS is not supported with aggregated WormFS as primary wormFS.");
          } else {
            rootFS = new DependentLocalWormFS(uri, false, mainfs);
          }
          break;
        case HDFS:
        case MEMORY:
        case CEPHFS:
          throw new RuntimeException("Dependent WormFS is not implemented for " + uri.toASCIIString());
        default: throw new RuntimeException("Unexpected type");
      }

      // Insert the WormFS in the maps to be accessible in the future
      cachedFS = new CachedWormFS(rootFS, checksum);
      _fs.put(pathURI, cachedFS);
    }
    return cachedFS.fs;
  }

  /**
   * Removes the WormFS from the cache (if it is a BaseWormFS) and closes it. The wormfs will not be
   * cached anymore and you have to call WormFS.get again on it.
   * @param wormFS the WormFS to destroy.
   */
  public static synchronized void destroy(WormFS wormFS) {
    if(wormFS instanceof BaseWormFS) {
      // A null checksum is fine here, because equals and hashCode only use fs.
      CachedWormFS cachedFS = new CachedWormFS(wormFS, null);
      //By doing an _fsro.inverse().remove() we remove only the corresponding entry and do not prohibit future opening on same uri
      _fs.inverse().remove(cachedFS);
      _fsro.inverse().remove(cachedFS);
    }
    // Closed even when it is not a BaseWormFS and so was never looked up in the maps.
    wormFS.close();
  }

  /**
   * Closes all the cached WormFS
   * (do not close all WormFS instance, only the ones cached)
   */
  public static synchronized void destroy() {
    logger.warn("Destroy all cached wormfs.");
    // Every WormFS is closed before the map is cleared, in the read-write map and then the
    // read-only map.
    for (CachedWormFS cachedFS : _fs.values()) {
      cachedFS.fs.close();
    }
    _fs.clear();
    for (CachedWormFS cachedFS : _fsro.values()) {
      cachedFS.fs.close();
    }
    _fsro.clear();
  }

  /** Ensure that the given WormFS rootpath does not overlap an already opened one. */
  private static void assertNotNested(String rootpath, Set<String> pathes) {
    /* Check that the given rootpath is not directly contained in an already opened WormFS rootpath
     * or that an opened WormFS rootpath is not directly contained in the given rootpath
     * This check is enough since every other nesting cases are a direct consequence of the opened WormFS WormFS paths integrity */
    for (String path : pathes) {
      // Paths end with '/' after normalize, so "/a/" and "/ab/" do not conflict. Equal paths pass,
      // which lets a cached entry be reused.
      if(rootpath.length() > path.length() && rootpath.startsWith(path)) {
        throw new IllegalStateException("Trying to open a new WormFS on '" + rootpath + "' within an already opened WormFS '" + path + "'");
      } else if(path.length() > rootpath.length() && path.startsWith(rootpath)) {
          throw new IllegalStateException("Trying to open a new WormFS on '" + rootpath + "' which enclose an already opened WormFS '" + path + "'");
      }
    }
  }

  /** Strip all configuration from the given uri. */
  private static URI stripConfig(URI uri) {
    try {
      // Keeps scheme, host, port and path; drops user info, query and fragment.
      return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), null, null);
    } catch (URISyntaxException e) {
      // Should never happen, as we strip
      throw new RuntimeException(e);
    }
  }

  private static Integer getChecksum(URI uri) {
    final StringBuilder sb = new StringBuilder();
    if (uri.getUserInfo() != null)
      sb.append(uri.getUserInfo());
    if (uri.getQuery() != null)
      sb.append(uri.getQuery());
    if (uri.getFragment() != null)
      sb.append(uri.getFragment());
    // The user info, query and fragment are concatenated without separators before hashing.
    return sb.toString().hashCode();
  }

  private static Map<String, String> parseFragment(String fragment) {
    final Map<String, String> parameters = new HashMap<String, String>();
    if (fragment != null) {
      for (String part : StringUtils.splitByWholeSeparator(fragment, "&")) {
        // The limit of 2 keeps later '=' inside the value. With duplicate keys the last one wins.
        String[] param = StringUtils.splitByWholeSeparator(part, "=", 2);
        parameters.put(param[0], param[1]);
      }
    }
    return parameters;
  }

  /** Normalize the URI. Should be called on any new URI to ensure
   * simple and consistent rules for comparisons (See URI, "normal form"). */
  private static URI normalize(URI uri) {
    uri = uri.normalize();
    // A URI without a scheme is taken as a local file.
    final String scheme = uri.getScheme() == null ? "file" : uri.getScheme();
    // Check that the path ends with a '/'
    String path = uri.getPath();
    if (path == null || path.length() == 0) {
      path = "/";
    } else if(path.charAt(path.length() - 1) != '/') {
      // The trailing '/' makes the prefix test in assertNotNested match whole path segments.
      path = path + '/';
    }
    // Recreate it using the normlized attributes
    try {
      // The fragment is dropped; the options it holds are read before this call.
      return new URI(scheme, uri.getUserInfo(), uri.getHost(), uri.getPort(), path, uri.getQuery(), null);
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }

  /** Returns the kind of file back end matching the URI scheme. */
  private static Kind getKind(URI uri) {
    // The scheme comparison is case-sensitive; "FILE" is rejected.
    if (uri.getScheme().equals("file")) {
      return Kind.LOCAL;
    } else if (uri.getScheme().equals("hdfs")) {
      return Kind.HDFS;
    } else if (uri.getScheme().equals("memory")) {
      return Kind.MEMORY;
    } else if (uri.getScheme().equals("cephfs")) {
      return Kind.CEPHFS;
    } else {
      throw new IllegalArgumentException("Unsupported scheme '" + uri.getScheme() + "' (URI: " + uri.toASCIIString() + ")");
    }
  }

  /** This class is used to group the fs maps into only one. */
  private static class CachedWormFS {
    /**
     * Identity of this entry, for both maps, is this fs alone.
     */
    final WormFS fs;
    final Integer checksum; // This checksum is related to the user/query configuration of the URI.
    // checksum can be null.

    CachedWormFS(WormFS fs, Integer checksum) {
      this.fs = fs;
      this.checksum = checksum;
    }

    /** Used by the inverse map lookups. */
    @Override
    public boolean equals(Object obj) {
      // Check to be sure than this object here is exactly what's expected
      if (obj instanceof CachedWormFS) {
        // compare only fs which must be unique (even across maps)
        return this.fs.equals(((CachedWormFS) obj).fs);
      }
      return false;
    }

    /** Used by the inverse map lookups. */
    @Override
    public int hashCode() {
      return this.fs.hashCode(); // use the hash code directly of fs (unique for several maps)
    }
  }
}
