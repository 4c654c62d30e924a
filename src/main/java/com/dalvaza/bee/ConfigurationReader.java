package com.dalvaza.bee;

import com.dalvaza.bee.protocols.URLPathResolver;
import com.dalvaza.xml.FastJAXBXMLReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.FileUtils;
import org.xml.sax.SAXException;

/**
 * A helper to read from the configuration directory.
 * Deals with XML but provides a Java API
 */
public class ConfigurationReader extends BeegistryObject {
  /**
   * Any error in this class will cause an Error to be thrown
   *
   */
  public static class Error extends RuntimeException {
    /**
     * Inside this class the name Error means this unchecked nested type, not java.lang.Error. The
     * non-Checked getters therefore need no throws clause.
     */
    private static final long serialVersionUID = 1L;
    public Error(String msg)                { super(msg); }
    public Error(Throwable e)               { super(e); }
    public Error(String msg, Throwable e)   { super(msg, e); }
  }

  /**
   * List files from the master configuration folder
   * @param subfolder
   */
  public synchronized static File[] listMasterFolder(String subfolder) {
    if(subfolder==null) {
      subfolder = "";
    }
    File f = null;
    try {
      f = URLPathResolver.resolvePathRO("config://"+configVersion+File.separator+"master"+File.separator+subfolder);
      // File.listFiles gives null, not an empty array, when the resolved path is not a directory.
      return f.listFiles();
    } catch (Exception e) {
      throw new Error("Could not list master folder "+subfolder, e);
    }
  }

  /**
   * List files from the custom configuration folder
   * @param subfolder
   */
  public synchronized static File[] listCustomFolder(String subfolder) {
    if(subfolder==null) {
      subfolder = "";
    }
    File f = null;
    try {
      f = URLPathResolver.resolvePathRO("config://"+configVersion+File.separator+"files"+File.separator+subfolder);
      return f.listFiles();
    } catch (Exception e) {
      throw new Error("Could not list files folder "+subfolder, e);
    }

  }


  /**
   * Goes through the NoExceptions variant, so every failure, including a missing file, comes back
   * as Error.
   */
  public synchronized static byte[] getMasterFileBytesContent(String name) {
    return getMasterFileBytesContentNoExceptions(name);
  }

  public synchronized static byte[] getMasterFileBytesContentChecked(String name) throws FileNotFoundException, IOException {
    return getBytesContent("master"+File.separator+name);
  }

  @Deprecated
  /**
   * @deprecated Use getMasterFileBytesContentChecked
   */
  public synchronized static byte[] getMasterFileBytesContentNoExceptions(String name) {
    try {
      return getBytesContent("master"+File.separator+name);
    } catch (Exception e) {
      throw new Error("Failed to get master file contents for '" + name + "'", e);
    }
  }


  /**
   * Get the contents of a custom configuration file as a byte array.
   * @param name The name of the file, to show inside the bee's configuration directory to access
   * @return The contents of the file
   */
  public synchronized static byte[] getCustomFileBytesContent(String name) {
    try {
      return getBytesContent("files"+File.separator+name);
    } catch (Exception e) {
      throw new Error("Failed to get custom file contents", e);
    }
  }

  /**
   * Get the contents of a custom configuration file as a byte array.
   * @param name The name of the file, to show inside the bee's configuration directory to access
   * @return The contents of the file
   */

  public synchronized static byte[] getCustomFileBytesContentChecked(String name) throws FileNotFoundException, IOException {
    return getBytesContent("files"+File.separator+name);
  }

  @Deprecated
  /**
   * @deprecated Use getCustomFileBytesContentChecked instead
   */
  public synchronized static byte[] getCustomFileBytesContentNoExceptions(String name) {
    try {
      return getBytesContent("files"+File.separator+name);
    } catch (Exception e) {
      throw new Error("Failed to get custom file contents", e);
    }
  }

  public synchronized static String getMasterFileStringContent(String name) {
    return getMasterFileStringContentNoExceptions(name);
  }

  public synchronized static String getMasterFileStringContentChecked(String name) throws FileNotFoundException, IOException {
    return getStringContent("master"+File.separator+name);
  }

  @Deprecated
  /**
   * @deprecated Use getMasterFileStringContentChecked
   */
  public synchronized static String getMasterFileStringContentNoExceptions(String name) {
    try {
      return getStringContent("master"+File.separator+name);
    } catch (Exception e) {
      throw new Error("Failed to get master file contents for '" + name + "'", e);
    }
  }

  public synchronized static String getCustomFileStringContent(String name) {
    try {
      return getStringContent("files"+File.separator+name);
    } catch (Exception e) {
      throw new Error("Failed to get custom file contents", e);
    }
  }

  public synchronized static String getCustomFileStringContentChecked(String name) throws FileNotFoundException, IOException {
    return getStringContent("files"+File.separator+name);
  }

  @Deprecated
  /**
   * @deprecated Use getCustomFileStringContentChecked
   */
  public synchronized static String getCustomFileStringContentNoExceptions(String name) {
    try {
      return getStringContent("files"+File.separator+name);
    } catch (Exception e) {
      throw new Error("Failed to get custom file contents", e);
    }
  }


  /**
   * Get the contents of any file.
   * The file is loaded as XML and a JAXB-annotated object is returned.
   * 
   * Caches internally the file content by absolute path if configVersion
   * has not changed, so that multiple accesses to the same file through
   * slightly different paths will get only one real read.
   * 
   * Throws an Error on any exception
   *
   * @param path The path of the file
   */
  public synchronized static Object getAnyFileContent(String path) {
    try {
      File f = new File(path);
      return getContent(f);
    } catch (Exception e) {
      throw new Error("Failed to get configuration file contents for '" + path + "'", e);
    }
  }

  /**
   * Get the contents of a master configuration file.
   * The file is loaded as XML and a JAXB-annotated object is returned.
   *
   * Caches internally the file content if configVersion has not changed.
   *
   * Throws an Error on any exception
   * @param name
   */
  public synchronized static Object getMasterFileContent(String name) {
    return getMasterFileContentNoExceptions(name);
  }

  /**
   * Get the contents of a master configuration file.
   * The file is loaded as XML and a JAXB-annotated object is returned.
   *
   * Caches internally the file content if configVersion has not changed.
   *
   * May throw exceptions
   * @param name
   */
  public synchronized static Object getMasterFileContentChecked(String name) throws FileNotFoundException, SAXException, IOException, JAXBException {
    return getContent("master"+File.separator+name);
  }

  @Deprecated
  /**
   * @deprecated Use getMasterFileContentChecked or getMasterFileContent
   */
  public synchronized static Object getMasterFileContentNoExceptions(String name) {
    try {
      return getContent("master"+File.separator+name);
    } catch (Exception e) {
      throw new Error("Failed to get master file contents for '" + name + "'", e);
    }
  }

  /**
   * Get the contents of a custom configuration file.
   * The file is loaded as XML and a JAXB-annotated object is returned.
   *
   * Caches internally the file content if configVersion has not changed.
   *
   * Throws an Error on any exception
   * @param name
   */
  public synchronized static Object getCustomFileContent(String name) {
    try {
      return getContent("files"+File.separator+name);
    } catch (Exception e) {
      throw new Error("Failed to get custom file contents", e);
    }
  }

  /**
   * Get the contents of a custom configuration file.
   * The file is loaded as XML and a JAXB-annotated object is returned.
   * 
   * Caches internally the file content if configVersion has not changed.
   * 
   * @param name
   */
  public synchronized static Object getCustomFileContentChecked(String name) throws FileNotFoundException, SAXException, IOException, JAXBException {
    return getContent("files"+File.separator+name);

  }

  @Deprecated
  /** 
   * @deprecated Use getCustomFileContentChecked or getCustomFileContent
   */
  public synchronized static Object getCustomFileContentNoExceptions(String name) {
    try {
      return getContent("files"+File.separator+name);
    } catch (Exception e) {
      throw new Error("Failed to get custom file contents", e);
    }
  }

  /** Clear cache */
  public synchronized static void clearCache() {
    // configVersion is left as is, so the next evict clears nothing unless the key changed.
    objectCache.clear();
    exceptionCache.clear();
    bytesCache.clear();
  }


  /**
   * Force content of a given file.
   * The real files aren't touched, the override is strictly virtual.
   * @param file The virtual file to set.
   * @param data The content to populate
   */
  public synchronized static void forceFileContent(String file, Object data) {
    // Evicting first makes sure a pending configVersion change is applied now. Otherwise the next
    // lookup's evict would wipe this forced entry. The key must equal the exact lookup key, such
    // as "master/x.xml" or an absolute path.
    evict();
    objectCache.put(file, data);
  }

  @Override
  public void onPostBeegistryChange() {
    // The static synchronized methods lock ConfigurationReader.class, so this listener takes the
    // same lock before touching the shared caches.
    synchronized(ConfigurationReader.class) {
      evict();
    }
  }


  // Implementation
  private static void evict() {
    try {
      // Any failure to read or parse the key, including a non-numeric value, surfaces as Error
      // from every cached getter.
      int newConfigVersion = Integer.parseInt((String)Queen.getKey("configVersion"));
      // The caches are only dropped when the version number actually differs. Repeated
      // notifications with the same value keep them.
      if(configVersion!=newConfigVersion) {
        configVersion = newConfigVersion;
        objectCache.clear();
        bytesCache.clear();
        exceptionCache.clear();
      }
    } catch (Exception e) {
      throw new Error(e);
    }
  }

  /**
   * The wrapped Error variants rely on this path being shared by master and custom reads.
   */
  private static String getStringContent(String filename) throws FileNotFoundException, IOException {
    byte[] data = getBytesContent(filename);
    // An unknown charset name would throw UnsupportedEncodingException, which is an IOException
    // and fits the declared throws.
    return new String(data, "utf-8"); // All files are encoded in utf-8
  }

  private static byte[] getBytesContent(String filename) throws FileNotFoundException, IOException {
    evict();
    // Only FileNotFoundException is ever stored in exceptionCache, so the cast holds. A missing
    // file keeps failing without further lookups until the version changes or clearCache runs.
    if(exceptionCache.containsKey(filename)) {
      throw (FileNotFoundException) exceptionCache.get(filename);
    }
    if(bytesCache.containsKey(filename)) {
      // The cached array itself is returned, so a caller that writes into it changes what later
      // callers read.
      return bytesCache.get(filename);
    }
    File f = null;
    try {
      // Only resolution failures are cached. A read failure below is thrown each time and retried
      // on the next call.
      f = URLPathResolver.resolvePathRO("config://"+configVersion+File.separator+filename);
    } catch(FileNotFoundException e) {
      exceptionCache.put(filename, e);
      throw e;
    }
    byte[] data = FileUtils.readFileToByteArray(f);
    bytesCache.put(filename, data);
    return data;
  }

  private static Object getContent(File f) throws FileNotFoundException, SAXException, IOException, JAXBException {
    evict();
    // This overload keys the shared caches by absolute path, while the String overload keys them
    // by relative name. Both kinds of key share objectCache, so forceFileContent can target
    // either.
    if(exceptionCache.containsKey(f.getAbsolutePath())) {
      throw (FileNotFoundException) exceptionCache.get(f.getAbsolutePath());
    }
    if(objectCache.containsKey(f.getAbsolutePath())) {
      return objectCache.get(f.getAbsolutePath());
    }
    // This path bypasses URLPathResolver and checks existence itself. The resulting
    // FileNotFoundException is not cached, so the disk is checked again on every call.
    if ( !f.exists() ) {
      throw new FileNotFoundException("File " + f.getAbsolutePath() + " was not found");
    }
    Object content = FastJAXBXMLReader.readFrom(f);

    objectCache.put(f.getAbsolutePath(), content);

    return content;
  }

  /**
   * Same cache protocol as getBytesContent, but the parsed JAXB object is cached instead of raw
   * bytes. Two callers share one object instance.
   */
  private static Object getContent(String filename) throws FileNotFoundException, SAXException, IOException, JAXBException {

    evict();
    if(exceptionCache.containsKey(filename)) {
      throw (FileNotFoundException) exceptionCache.get(filename);
    }
    if(objectCache.containsKey(filename)) {
      return objectCache.get(filename);
    }
    File f = null;
    try {
      f = URLPathResolver.resolvePathRO("config://"+configVersion+File.separator+filename);
    } catch(FileNotFoundException e) {
      exceptionCache.put(filename, e);
      throw e;
    }
    Object content = FastJAXBXMLReader.readFrom(f);

    objectCache.put(filename, content);

    return content;
  }

  public static int getConfigVersion() {
    return configVersion;
  }

  // one singleton is created upon class init, only to register listener
  static {
    // The instance exists only so the constructor registers the configVersion listener once, when
    // the class is initialized.
    new ConfigurationReader();
  }

  // State
  private static int configVersion = 0;
  private static final Map<String, Exception> exceptionCache = new HashMap<String, Exception>();
  private static final Map<String, Object> objectCache = new HashMap<String, Object>();
  private static final Map<String, byte[]> bytesCache = new HashMap<String, byte[]>();

  private ConfigurationReader() {
    GlobalBeegistry.instance().addChangeListener("configVersion", this);
  }
}
