package com.dalvaza.classloaders;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages classpath elements classloaders
 * The purpose of this factory to allow caching for dynamic classpaths
 **/
public class ClassLoadersFactory {

  /**
   * Clears the cache
   */
  public synchronized static void clear() {
  	cache.clear();
  }
  
  /**
   * Gets a classloader with all the given classpath elements, child of the context classloader
   * @param classPathElements list of classpath elts
   * @return A Classloader instance
   */
  public synchronized static ClassLoader get(List<String> classPathElements) {
  	return get(Thread.currentThread().getContextClassLoader(), classPathElements);
  }
  
  /**
   * Gets a classloader with all the given classpath elements
   * @param parent The parent classloader (can be <code>null</code>)
   * @param classPathElements list of classpath elts
   * @return A Classloader instance
   */
  public synchronized static ClassLoader get(ClassLoader parent, List<String> classPathElements) {
  	// A null or empty list, or a single null element, needs no loader of its own, so the parent is
  	// returned as is, possibly null.
  	if(classPathElements == null || classPathElements.size() == 0) {
  		return parent;
  	}
  	if(classPathElements.size() == 1 && classPathElements.get(0) == null) {
  		return parent;
  	}
  	// Check cache
  	String name = "elements";
  	for(String s:classPathElements) name+= "-" + s;
  	final ClassLoader ret = getCached(parent, name);
  	if(ret != null) {
  		return ret;
  	}
  	// For a null parent the loader picks its own fallback parent, while the cache still files it
  	// under NULLPARENT.
  	JarPathClassLoader jcl = new JarPathClassLoader(name, parent);
  	for(final String classPathElement: classPathElements) {
	  	try {
				jcl.addClasspathElements(classPathElement);
			} catch(final Exception e) {
				// The first failing element aborts the build and nothing is cached, so a later
				// call starts over.
				throw new RuntimeException("Failed to build class loader", e);
			}
  	}
  	jcl.addStandardFilters();
  	putCached(parent, name, jcl);
  	return jcl;
	}
  
  /**
   * Gets a classloader with all the given classpath elements
   * @param parent The parent classloader (can be <code>null</code>)
   * @param classPathElements list of classpath elts
   * @return A Classloader instance
   */
  public synchronized static ClassLoader get(ClassLoader parent, String classPathElements) {
  	return get(parent, Collections.singletonList(classPathElements));
	}

  /**
   * Gets a classloader with all the given classpath elements, child of the context classloader
   * @param classPathElements
   * @return A Classloader instance
   */
  public synchronized static ClassLoader get(String classPathElements) {
  	return get(Collections.singletonList(classPathElements));
	}

	protected static ClassLoader getCached(ClassLoader parent, String name) {
  	// Parents are told apart by their toString, which for a JarPathClassLoader is its name.
  	final String cacheKey = (parent == null ? "NULLPARENT" : parent.toString()) + "-" + name;
  	return cache.get(cacheKey);
	}

	protected static void putCached(ClassLoader parent, String name, ClassLoader cl) {
  	final String cacheKey = (parent == null ? "NULLPARENT" : parent.toString()) + "-" + name;
  	cache.put(cacheKey, cl);
	}

	/**
	 * Only touched from the synchronized get and clear methods, which hold the class lock.
	 */
	private static Map<String, ClassLoader> cache = new HashMap<String, ClassLoader>();

}
