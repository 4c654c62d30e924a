package com.dalvaza.net.snmp;

import com.dalvaza.gni.GNI;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
   Main SNMP agent class
   Definitions retrieved with <tt>snmptranslate -Td mydata.mib</tt>
   */
public class SnmpProcessAgentClass implements Map<String, SnmpVariable> {
  
  /** returns <tt>true</tt> if the feature is enabled */
  public static synchronized native boolean enabled();
  
  /** activates snmp log file */
  public static synchronized void setLog()  {
    // Only this overload is synchronized; setLog(boolean) can be called directly and takes no
    // lock.
    setLog(true);
  }
  
  /** activates snmp log file. true: activate, false inactivate */
  public static native void setLog(boolean activate);
  
  /** returns (create if needed) the unique SnmpProcessAgentClass component */
  public static synchronized SnmpProcessAgentClass getProcessAgent() {
    // Lazy singleton. The synchronized method makes the check and the creation atomic, and start()
    // runs once, before the first instance. If start() throws, agent stays null and the next call
    // tries again.
    if (agent == null) {
      start();
      agent = new SnmpProcessAgentClass();
    }
    return agent;
  }
  
  /**
   * Protected so the shared instance comes from getProcessAgent() rather than from direct
   * construction.
   */
  protected SnmpProcessAgentClass() {
  }
  
  /** Detaches all variables. */
  @Override
  protected void finalize() {
    // Native variables are detached before the map goes away.
    clear();
  }
  
  /**
   * Deletes all mibs.
   */
  public void clear() {
    // Each key is detached natively while it is still listed, and only then is the map emptied.
    // Hashtable's key enumeration is not fail-fast, and detach does not touch hash.
    Enumeration<String> e = hash.keys();
    while (e.hasMoreElements()) {
      String key = e.nextElement();
      detach(key);
    }
    hash.clear();
  }
  
  /**
   * Returns true if this map contains a mapping for the specified key.
   *
   * <p>More formally, returns <tt>true</tt> if and only if
   * this map contains a mapping for a key <tt>k</tt> such that
   * <tt>(key==null ? k=null : key.equals(k))</tt>.  (There can be
   * at most one such mapping.)
   *
   * @param key key whose presence in this map is to be tested.
   * @return <tt>true</tt> if this map contains a mapping for the specified
   *	       key.
   *
   * @throws ClassCastException if the key is of an inappropriate type for
   *	       this map (optional).
   * @throws NullPointerException if the key is <tt>null</tt> and this map
   *            does not not permit <tt>null</tt> keys (optional).
   */
  public boolean containsKey(Object key) {
    // Hashtable rejects null, so containsKey(null) throws NullPointerException.
    return hash.containsKey(key);
  }
  
  /**
   * Returns <tt>true</tt> if this map maps one or more keys to the
   * specified value.  More formally, returns <tt>true</tt> if and only if
   * this map contains at least one mapping to a value <tt>v</tt> such that
   * <tt>(value==null ? v=null : value.equals(v))</tt>. This operation
   * will probably require time linear in the map size for most
   * implementations of the <tt>Map</tt> interface.
   *
   * @param value value whose presence in this map is to be tested.
   * @return <tt>true</tt> if this map maps one or more keys to the
   *	       specified value.
   * @throws ClassCastException if the value is of an inappropriate type for
   *	       this map (optional).
   * @throws NullPointerException if the value is <tt>null</tt> and this map
   *            does not not permit <tt>null</tt> values (optional).
   */
  public boolean containsValue(Object value) {
    // containsValue(null) also throws NullPointerException, as Hashtable does.
    return hash.containsValue(value);
  }
  
  /**
   * Returns a set view of the mappings contained in this map.  
   * Each element in the returned set is a <tt>Map.Entry</tt>.  The set is
   * backed by the map, so changes to the map are reflected in the set, and
   * vice-versa.  (If the map is modified while an iteration over the set is
   * in progress, the results of the iteration are undefined.)  The set
   * supports element removal, which removes the corresponding mapping from
   * the map, via the <tt>Iterator.remove</tt>(), <tt>Set.remove</tt>, 
   * <tt>removeAll</tt>, <tt>retainAll</tt>, and <tt>clear</tt> operations.
   * It does not support the <tt>add</tt> or <tt>addAll</tt> operations.
   *
   * @return a set view of the mappings contained in this map.
   */
  public Set<Map.Entry< String, SnmpVariable>> entrySet() {
    // This is the Hashtable's own view, so removing through it changes hash only. detach is called
    // only from remove() and clear(). The same holds for keySet() and values().
    return hash.entrySet();
  }
  
  /**
   * Compares the specified object with this map for equality.  Returns
   * <tt>true</tt> if the given object is also a map and the two maps
   * represent the same mappings.  More formally, two maps <tt>t1</tt> and
   * <tt>t2</tt> represent the same mappings if
   * <tt>t1.entrySet().equals(t2.entrySet())</tt>.  This ensures that the
   * <tt>equals</tt> method works properly across different implementations
   * of the <tt>Map</tt> interface.
   *
   * @param o object to be compared for equality with this map.
   * @return <tt>true</tt> if the specified object is equal to this map.
   */
  @Override
  public boolean equals(Object o) {
    // Equality is the wrapped Hashtable's, so the agent equals any Map holding the same mappings,
    // and hashCode() follows it.
    return hash.equals(o);
  }
  
  /**
   * Returns the value to which this map maps the specified key.  Returns
   * <tt>null</tt> if the map contains no mapping for this key.  A return
   * value of <tt>null</tt> does not <i>necessarily</i> indicate that the
   * map contains no mapping for the key; it's also possible that the map
   * explicitly maps the key to <tt>null</tt>.  The <tt>containsKey</tt>
   * operation may be used to distinguish these two cases.
   *
   * @param key key whose associated value is to be returned.
   * @return the value to which this map maps the specified key, or
   *	       <tt>null</tt> if the map contains no mapping for this key.
   * @throws ClassCastException if the key is of an inappropriate type for
   *	       this map (optional).
   * @throws NullPointerException key is <tt>null</tt> and this map does not
   *		  not permit <tt>null</tt> keys (optional).
   */
  public SnmpVariable get(Object key) {
    // get(null) throws NullPointerException.
    return hash.get(key);
  }
  
  /**
   * Returns the hash code value for this map.  The hash code of a map is
   * defined to be the sum of the hash codes of each entry in the map's
   * entrySet view.  This ensures that <tt>t1.equals(t2)</tt> implies that
   * <tt>t1.hashCode()==t2.hashCode()</tt> for any two maps <tt>t1</tt> and
   * <tt>t2</tt>, as required by the general contract of the 
   * <tt>Object.hashCode</tt> method.
   *
   * @return the hash code value for this map.
   */
  @Override
  public int hashCode() {
    return hash.hashCode();
  }
  
  /**
   * Returns <tt>true</tt> if this map contains no key-value mappings.
   *
   * @return <tt>true</tt> if this map contains no key-value mappings.
   */
  public boolean isEmpty() {
    return hash.isEmpty();
  }
  
  /**
   * Returns a set view of the keys contained in this map.  The set is backed
   * by the map, so changes to the map are reflected in the set, and
   * vice-versa.  (If the map is modified while an iteration over the set is
   * in progress, the results of the iteration are undefined.)  The set
   * supports element removal, which removes the corresponding mapping from
   * the map, via the <tt>Iterator.remove</tt>, <tt>Set.remove</tt>,  
   * <tt>removeAll</tt>, <tt>retainAll</tt>, and <tt>clear</tt>
   * operations.  It does not support the add or <tt>addAll</tt> operations.
   *
   * @return a set view of the keys contained in this map.
   */
  public Set<String>  keySet() {
    return hash.keySet();
  }
  
  /**
   * Associates the specified value with the specified key in this map
   * and attaches it to the agent. If the map previously contained a mapping for
   * this key, the old value is replaced by the specified value.  (A map
   * t is said to contain a mapping for a key k if and only if
   * {@link #containsKey(Object) t.containsKey(k)} would return
   * <tt>true</tt>.)) 
   *
   * @param key key with which the specified value is to be associated.
   * @param value value to be associated with the specified key.
   * @return the specified value.
   *
   * @throws NullPointerException if the specified key or value is
   *	          <tt>null</tt>.
   */
  public SnmpVariable put(String key, SnmpVariable value) {
    // The map is updated first. Hashtable.put throws NullPointerException on a null key or value,
    // and in that case nothing is attached. Replacing a key calls attach again without detaching
    // the previous variable.
    hash.put(key, value);
    attach(key, value);
    // Returns the new value, not the previous mapping.
    return value;
  }
  
  /**
   * Copies all of the mappings from the specified map to this map.
   * These mappings will replace any mappings that
   * this map had for any of the keys currently in the specified map.
   *
   * @param t mappings to be stored in this map.
   *
   * @throws NullPointerException if the specified map is <tt>null</tt>, or if
   *	       the specified map contains <tt>null</tt> keys or values.
   */
  public void putAll(Map<? extends String, ? extends  SnmpVariable> t) {
    // Each entry goes through put(), so it is also attached. A null part way through leaves the
    // earlier entries stored and attached.
    for (Map.Entry<? extends String, ? extends SnmpVariable> item :  t.entrySet())
      this.put(item.getKey(),item.getValue());
  }
  
  /**
   * Removes the mapping for this key from this map if present.
   * More formally, if this map contains a mapping from key
   * <tt>k</tt> to value <tt>v</tt> such that 
   * <code>(key==null ?  k==null : key.equals(k))</code>, that mapping
   * is removed and detached.  (The map can contain at most one such mapping.)
   *
   * <p>Returns the value to which the map previously associated the key, or
   * <tt>null</tt> if the map contained no mapping for this key.
   * The map will not contain a mapping for
   * the specified  key once the call returns.
   *
   * @param key key whose mapping is to be removed from the map.
   * @return previous value associated with specified key, or <tt>null</tt>
   *	       if there was no mapping for key.
   *
   * @throws NullPointerException if the key is <tt>null</tt>.
   */
  public  SnmpVariable remove(Object key) {
    // A non-String key finds no mapping and returns null, so the String cast below is reached only
    // for a key actually removed. remove(null) throws NullPointerException.
    SnmpVariable elt = hash.remove(key);
    if (elt != null) {
      detach((String)key);
    }
    return elt;
  }
  
  /**
   * Returns the number of key-value mappings in this map.  If the
   * map contains more than <tt>Integer.MAX_VALUE</tt> elements, returns
   * <tt>Integer.MAX_VALUE</tt>.
   *
   * @return the number of key-value mappings in this map.
   */
  public int size() {
    return hash.size();
  }
  
  /**
   * Returns a string representation of this map.  The string representation
   * consists of a list of key-value mappings in the order returned by the
   * map's <tt>entrySet</tt> view's iterator, enclosed in braces 
   * (<tt>"{}"</tt>).  Adjacent mappings are separated by the characters
   * <tt>", "</tt> (comma and space).  Each key-value mapping is rendered as
   * the key followed by an equals sign (<tt>"="</tt>) followed by the
   * associated value.  Keys and values are converted to strings as by
   * <tt>String.valueOf(Object)</tt>.
   * @return a string representation of this map.
   */
  @Override
  public String toString() {
    return hash.toString();
  }
  
  /**
   * Returns a collection view of the values contained in this map.  The
   * collection is backed by the map, so changes to the map are reflected in
   * the collection, and vice-versa.  (If the map is modified while an
   * iteration over the collection is in progress, the results of the
   * iteration are undefined.)  The collection supports element removal,
   * which removes the corresponding mapping from the map, via the
   * <tt>Iterator.remove</tt>,<tt>Collection.remove</tt>,
   * <tt>removeAll</tt>, <tt>retainAll</tt>, and <tt>clear</tt> operations.
   * It does not support the <tt>add</tt> or <tt>addAll</tt> operations.
   *
   * @return a collection view of the values contained in this map.
   */
  public Collection< SnmpVariable> values() {
    return hash.values();
  }
  
  /**
   * Semi-key map
   */
  protected Hashtable<String, SnmpVariable> hash = new Hashtable<String, SnmpVariable>();
  
  /**
   * Rehash (if necessary) to avoid collisions and reduce max depth.
   */
  protected void rehash() {
    // not implemented at this time !
    // (useless call, library side look at sid_tree layer)
  }
  
  /**
   * Called once, from getProcessAgent(), before the first instance exists.
   */
  protected static native void start();
  
  /**
   * attach and detach are static: they act on the native agent by key, not on a particular
   * instance.
   */
  protected static native void attach(String key, SnmpVariable value);
  
  protected static native void detach(String key);
  
  /**
   * Static instance of the unique agent.
   */
  protected static SnmpProcessAgentClass agent = null;
  
  static { System.loadLibrary(GNI.getLibraryName("com.dalvaza.net.snmp")); }
}
