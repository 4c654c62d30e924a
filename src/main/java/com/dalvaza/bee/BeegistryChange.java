/*
 * Collects a batch of key changes: each Entry sets a key to a value or marks it for removal,
 * together with an initialLoad flag.
 */
package com.dalvaza.bee;

import java.util.ArrayList;
import java.util.List;

public class BeegistryChange {
  public boolean initialLoad;
  
  static class Entry implements Comparable<Entry> {
    public String key;
    public Object value;
    public boolean remove=false;
   
    public int compareTo(Entry o) {
      // Entries compare by key alone, so sorting orders them by key and ignores value and remove.
      // A null key throws NullPointerException.
      return key.compareTo(o.key);
    }
    
    public Entry(String key, Object value, boolean remove) {
      this.key=key;
      this.value=value;
      this.remove=remove;
    }
  }
  
  public List<Entry> entries = new ArrayList<Entry>();
  
  public void addEntry(String key, Object value) {
    entries.add(new Entry(key, value, false));
  }
  
  public void addDelete(String key) {
    // A delete entry stores a null value with remove set to true.
    entries.add(new Entry(key, null, true));
  }  
}
