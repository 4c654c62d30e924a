package com.dalvaza.bee;

import java.util.List;

/** The environment database. */
public interface IBeegistry {
  /** Beegistry cell get access, throws an exception if the cell is not found. */
  public abstract Object get(String key) throws KeyNotFoundException;

  /** Beegistry cell get access, return defaultValue if no cell found at key. */
  public abstract Object get(String key, Object defaultValue);

  /** List all keys under prefix. Related "beegistry.list_keys" method. */
  public abstract List<String> listKeys(String prefix,boolean recursive, boolean includePrefix);

  /** List all values for keys under prefix. Related "beegistry.list_values" method. */
  @Deprecated
  public abstract <T> List<T> listValues(String prefix, boolean recursive);
  
  /** List all values for keys under prefix with type check. Related "beegistry.list_values" method. */
  public abstract <T> List<T> listValues(String prefix, boolean recursive, Class <? extends T> type);

  /** List all key=>value pairs for keys under prefix. Related "beegistry.list_key_values" method.
   * @deprecated */
  @Deprecated
  public abstract <T> List<Entry<T>> listKeyValues(String prefix, boolean recursive,boolean includePrefix);

  /** List all key=>value pairs for keys under prefix. Related "beegistry.list_key_values" method
   *  with type check */
  public abstract <T> List<Entry<T>> listKeyValues(String prefix, boolean recursive,boolean includePrefix, Class <? extends T> type);

  /**
   * Key/value pair returned by listKeyValues. Both fields are public and mutable. Whether key
   * still has the prefix is decided by includePrefix on that call.
   */
  public static class Entry<T> {
    public String key;
    public T value;
    public Entry(String name, T value) {
      this.key=name;
      this.value=value;
    }
  }
}
