package com.dalvaza.classloaders;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppClassLoader;

public class JarPathClassLoader extends URLClassLoader {
  // ------------------------------------------------------------

  public void addStandardFilters() {
    childIgnoredClasses.add("java.");
    childIgnoredClasses.add("javax.servlet.");
    childIgnoredClasses.add("javax.xml.");
    childIgnoredClasses.add("org.mortbay.");
    childIgnoredClasses.add("org.xml.");
    childIgnoredClasses.add("org.w3c.");
    childIgnoredClasses.add("org.apache.commons.logging.");
    childIgnoredClasses.add("org.apache.log4j.");
  }
  
  // ------------------------------------------------------------

  public JarPathClassLoader() throws IOException {
    this(null);
  }

  public JarPathClassLoader(ClassLoader parent) {
    // The parent falls back in order: the given parent, then the thread context loader, then this
    // class's loader, then the system loader.
    super(new URL[] {}, parent != null ? parent
        : Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader()
            : JarPathClassLoader.class.getClassLoader() != null ? JarPathClassLoader.class.getClassLoader()
                : ClassLoader.getSystemClassLoader());
    // The parent is kept in its own field so that destroy can cut delegation without touching
    // URLClassLoader's parent.
    this._parent = getParent();
    if (this._parent == null)
      throw new IllegalArgumentException("no parent classloader!");
  }

  public JarPathClassLoader(String name, ClassLoader parent) {
    super(new URL[] {}, parent != null ? parent
        : Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader()
            : JarPathClassLoader.class.getClassLoader() != null ? JarPathClassLoader.class.getClassLoader()
                : ClassLoader.getSystemClassLoader());
    this._parent = getParent();
    this.name = name;
    if (this._parent == null)
      throw new IllegalArgumentException("no parent classloader!");
  }

  public void setName(String name) {
    this.name = name;
  }

  // ------------------------------------------------------------

  public synchronized void destroy() {
    // Once this is null, loadClass and getResource skip every parent step and rely only on this
    // loader's own URLs.
    _parent = null;
  }

  // ------------------------------------------------------------

  private static void checkJarFile(File file) throws IOException {
    ZipFile zipFile = null;
    try {
      // Opening the file as a ZipFile checks that it is a readable archive. A ZipException is
      // rethrown with the absolute path, and the file is always closed.
      zipFile = new ZipFile(file);
    } catch (ZipException e) {
      throw new ZipException("File " + file.getAbsolutePath() + ": " + e.getMessage());
    } finally {
      if (zipFile != null) {
        zipFile.close();
      }
    }
  }

  // ------------------------------------------------------------

  private static void listSubFoldersRec(File folder, List<File> out) {
    // The walk is depth-first, and a folder is added after its own subfolders. For root/b/c the
    // list becomes [c, b], and the root itself is never included.
    for (File f : folder.listFiles()) {
      if (f.isDirectory()) {
        listSubFoldersRec(f, out);
        out.add(f);
      }
    }
  }

  // ------------------------------------------------------------

  public static void addJarsFromFolder(URLClassLoader loader, String path) throws Exception {
    addJarsFromFolder(loader, path, false);
  }

  // ------------------------------------------------------------

  public static void addJarsFromFolder(URLClassLoader loader, String path, boolean recursive) throws Exception {
    File folder = new File(path);
    if (!folder.exists() || !folder.isDirectory())
      throw new IllegalArgumentException("Not a folder: " + path);
    // Add all jars
    for (File f : folder.listFiles()) {
      // Only direct children whose names end in .jar are used. Each one is checked before it is
      // added, so a corrupt jar throws and the remaining jars are skipped.
      if (f.getName().endsWith(".jar")) {
        logger.info("Adding jar:" + f);
        checkJarFile(f);
        // For any other loader type the jar is passed over without error.
        if (loader instanceof JarPathClassLoader) {
          ((JarPathClassLoader) loader).addURL(f.toURI().toURL());
        } else if (loader instanceof WebAppClassLoader) {
          ((WebAppClassLoader) loader).addClassPath(f.getAbsolutePath());
        }
      }
    }
    // Subfolders are processed non-recursively, because listSubFoldersRec has already gathered
    // every level.
    if (recursive) {
      List<File> subfolders = new ArrayList<File>();
      listSubFoldersRec(folder, subfolders);
      for (File f : subfolders) {
        addJarsFromFolder(loader, f.getAbsolutePath(), false);
      }
    }
  }

  // ------------------------------------------------------------

  public static void addExtrajavaClassPathElement(URLClassLoader loader, String cpElt) throws Exception {
    boolean recursive = false, versioned = false;
    if (cpElt.endsWith("/**/*.jar")) {
      recursive = true;
      cpElt = cpElt.replace("/**/*.jar", "/*.jar");
    }
    if (cpElt.endsWith("*/VERSIONED/*.jar")) {
      versioned = true;
      cpElt = cpElt.replace("*/VERSIONED/*.jar", "");
    } else if (cpElt.endsWith("/*.jar")) {
      cpElt = cpElt.replace("/*.jar", "");
    } else {
      throw new IllegalArgumentException("Illegal extrajava element '" + cpElt + "', must end with /**/*.jar or /*.jar");
    }
    // Search jars in extrajava path
    String env = System.getenv("NGEXTRAJARPATHES");
    if (env == null)
      env = "";
    String datadir = System.getenv("NGDATADIR");
    if (datadir != null)
      env = env + File.pathSeparator + datadir + "/extrajava";
    // The search roots are the NGEXTRAJARPATHES entries, split on the platform path separator,
    // followed by NGDATADIR/extrajava.
    String[] extraJarPath = env.split(File.pathSeparator);

    boolean foundMatch = false;
    for (String topLevelFolder : extraJarPath){
      logger.info("Searching in " + topLevelFolder);
      File jarPath = new File(topLevelFolder + "/" + cpElt);
      if (!jarPath.exists() || !jarPath.isDirectory()) {
        continue;
      }

      // Any root where the subdirectory exists counts as a match, even if it contains no jars.
      foundMatch = true;
      if (versioned) {
        // Each subdirectory is a separate component. A "deleted" marker file skips it. Otherwise
        // only its highest all-digit child is used, compared as numbers, so 1, 2 and 10 give 10.
        for (File versionedFolder : jarPath.listFiles()) {
          if (!versionedFolder.isDirectory())
            continue;
          if (new File(versionedFolder, "deleted").exists()) {
            logger.info("Ignoring versioned directory " + versionedFolder + ": deleted");
            continue;
          }
          logger.info("Looking for jars in versioned directory " + versionedFolder);
          int highestVersion = -1;
          for (File versionFolder : versionedFolder.listFiles()) {
            if (!StringUtils.isNumeric(versionFolder.getName()))
              continue;
            int version = Integer.parseInt(versionFolder.getName());
            if (version > highestVersion)
              highestVersion = version;
          }
          // -1 means the component has no all-digit child, so nothing is added for it.
          if (highestVersion == -1) {
            logger.warn("Found no usable version in " + versionedFolder);
          } else {
            logger.info("Latest version is " + highestVersion);
            addJarsFromFolder(loader, new File(versionedFolder, "" + highestVersion).getAbsolutePath(), recursive);
          }
        }
      } else {
        logger.debug("Adding jars from " + jarPath + ", recursive: " + recursive);
        addJarsFromFolder(loader, jarPath.getAbsolutePath(), recursive);
      }
    }
    // An element missing from every root only logs a warning, whereas a missing plain path throws
    // in addClasspathElement.
    if (!foundMatch) {
      logger.warn("Could not find \"" + cpElt + "\" subdir in any top-level jar folder");
    }
  }

  // ------------------------------------------------------------

  public static void addClasspathElements(URLClassLoader loader, String cpElts) throws Exception {
    StringTokenizer st = new StringTokenizer(cpElts, ";,");
    while (st.hasMoreElements()) {
      addClasspathElement(loader, st.nextToken());
    }
  }

  // ------------------------------------------------------------

  public static void addClasspathElement(URLClassLoader loader, String cpElt) throws Exception {
    // "extrajava:" elements are delegated to the search above, and "data:" elements are rejected.
    if (cpElt.startsWith("extrajava:")) {
      addExtrajavaClassPathElement(loader, cpElt.replace("extrajava:", ""));
      return;
    }
    if (cpElt.startsWith("data:")) {
      throw new Exception("Not implemented: 'data' classpath element: " + cpElt);
    }
    boolean allJarsInDir = false;
    boolean recursive = false;
    if (cpElt.endsWith("/**/*.jar")) {
      recursive = true;
      allJarsInDir = true;
      cpElt = cpElt.replace("/**/*.jar", "/*.jar");
    }
    if (cpElt.endsWith("/*.jar")) {
      allJarsInDir = true;
      cpElt = cpElt.replace("/*.jar", "");
    }
    // A relative path resolves against the working directory, and a path that does not exist
    // throws.
    File f = new File(cpElt);
    if (!f.exists())
      throw new Exception("Unsupported classpath element: " + cpElt);
    if (allJarsInDir) {
      addJarsFromFolder(loader, f.getAbsolutePath(), recursive);
    } else if (loader instanceof JarPathClassLoader) {
      ((JarPathClassLoader) loader).addURL(f.toURI().toURL());
    } else if (loader instanceof WebAppClassLoader) {
      ((WebAppClassLoader) loader).addClassPath(Resource.newResource(f.toURI().toURL()));
    }
  }

  // ------------------------------------------------------------

  public void addJarsFromFolder(String path) throws Exception {
    // Wraps the non-recursive static helper for this loader, as the three wrappers below do for
    // theirs.
    addJarsFromFolder(this, path);
  }

  // ------------------------------------------------------------

  public void addExtrajavaClassPathElement(String cpElt) throws Exception {
    addExtrajavaClassPathElement(this, cpElt);
  }

  // ------------------------------------------------------------

  public void addClasspathElement(String cpElt) throws Exception {
    addClasspathElement(this, cpElt);
  }

  // ------------------------------------------------------------

  public void addClasspathElements(String cpElts) throws Exception {
    addClasspathElements(this, cpElts);
  }

  // ------------------------------------------------------------

  protected boolean isNameInFilter(List<String> filter, String name) {
    // Resource paths are normalized first, so "/java/lang/String.class" becomes
    // "java.lang.String.class". Entries are checked in order and the first match wins. A "-"
    // prefix makes a match return false, an entry ending in '.' matches as a prefix, and any other
    // entry must match exactly. For example, with ["-java.sql.", "java."], "java.sql.Date" gives
    // false and "java.util.List" gives true. No match gives false.
    name = name.replace('/', '.');
    // Remove initial dots
    while (name.startsWith(".")) {
      name = name.substring(1);
    }
    if (filter != null) {
      for (int i = 0; i < filter.size(); i++) {
        boolean result = true;
        String c = filter.get(i);
        if (c.startsWith("-")) {
          c = c.substring(1);
          result = false;
        }
        if (c.endsWith(".") && name.startsWith(c))
          return result;
        if (!c.endsWith(".") && name.equals(c))
          return result;
      }
    }
    return false;
  }

  // ------------------------------------------------------------

  @Override
  public synchronized Class<?> loadClass(String name) throws ClassNotFoundException {
    return loadClass(name, false);
  }

  // ------------------------------------------------------------

  @Override
  protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    // Lookup order: classes already loaded by this loader, then the parent if parent-first
    // applies, then this loader's own URLs, then the parent if it has not been tried yet and the
    // name is not hidden from it.
    boolean logged = false;

    ClassNotFoundException ex = null;

    // Have we already loaded this class?
    Class<?> c = findLoadedClass(name);
    if (c != null) {
      logger.trace(toString() + ": already loaded " + c);
      logged = true;
    }

    boolean tried_parent = false;
    // After addStandardFilters, "java.lang.String" matches "java." and is asked of the parent
    // first.
    if (c == null && _parent != null && (loadInParentFirst || isNameInFilter(childIgnoredClasses, name))) {
      tried_parent = true;
      try {
        c = _parent.loadClass(name);
        logger.trace("child-ignored class " + c + " loaded from parent");
      } catch (ClassNotFoundException e) {
        // A parent miss is remembered and lookup falls through to this loader's URLs, so a
        // filtered class can still come from the child.
        ex = e;
      }
    }

    if (c == null) {
      try {
        c = findClass(name);
      } catch (ClassNotFoundException e) {
        ex = e;
      }
    }

    if (c == null && _parent != null && !tried_parent && !isNameInFilter(parentHiddenClasses, name)) {
      // This call is not wrapped in a try, so the parent's ClassNotFoundException reaches the
      // caller directly.
      c = _parent.loadClass(name);
      if (c != null && logger.isDebugEnabled()) {
        logger.trace(toString() + ": loaded " + c + " from parent");
      }
    } else if (!logged && logger.isTraceEnabled()) {
      logger.trace(toString() + ": loaded " + c + " myself");
    }

    // Here ex holds the findClass failure, which is rethrown.
    if (c == null) {
      assert (ex != null);
      throw ex;
    }

    if (resolve) {
      resolveClass(c);
    }
    return c;
  }

  // ------------------------------------------------------------

  @Override
  public synchronized URL getResource(String name) {
    URL url = null;

    boolean tried_parent = false;

    // Uses the same order as loadClass but without the parentHiddenClasses check.
    // "org/apache/log4j/x.properties" is normalized to dots and matches the log4j prefix.
    if (loadInParentFirst || isNameInFilter(childIgnoredClasses, name)) {
      tried_parent = true;
      if (_parent != null)
        url = _parent.getResource(name);
    }

    if (url == null) {
      url = findResource(name);
      // A name with a leading slash is retried without it.
      if (url == null && name.startsWith("/")) {
        url = findResource(name.substring(1));
      }
    }

    if (url == null && !tried_parent && _parent != null) {
      url = _parent.getResource(name);
    }

    if (url != null && logger.isTraceEnabled()) {
      logger.trace(toString() + ": getResource(" + name + ")=" + url);
    }
    return url;
  }

  // ------------------------------------------------------------

  @Override
  public String toString() {
    // The no-name constructors leave name null, which prints as "CVLoader@null".
    return "CVLoader@" + name;
  }

  // ------------------------------------------------------------

  private String name;
  private ClassLoader _parent;
  /**
   * When true, every class and resource is asked of the parent first.
   */
  private boolean loadInParentFirst = false;
  /**
   * Filter of names sent to the parent before this loader's URLs. It is filled by
   * addStandardFilters.
   */
  private List<String> childIgnoredClasses = new ArrayList<String>();
  /**
   * Filter of names that loadClass never asks the parent for once its own lookup fails.
   */
  private List<String> parentHiddenClasses = new ArrayList<String>();

  private static Logger logger = Logger.getLogger("bee.classloader");
}
