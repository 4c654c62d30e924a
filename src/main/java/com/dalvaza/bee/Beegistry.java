/*
 * Holds a sorted map from dotted keys to values and a map from keys to listener sets, both guarded
 * by the registry's lock. Reads look up one key or walk the sorted range under a prefix. Writes go
 * through applyChanges, which updates the map under the lock and then calls each affected listener
 * once, outside it. loadConfiguration turns an XML file into one batch, binding child elements
 * through the JAXB package that their namespace names.
 */
package com.dalvaza.bee;

import com.dalvaza.xml.JAXBHelper;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBIntrospector;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The environment database: dotted keys ("log4e.LEVEL") holding strings or objects.
 * A key whose value is null is absent. Changes come in batches ({@link BeegistryChange});
 * a listener registered on a key hears every change of that key and of the keys under it.
 *
 * Configuration files are XML:
 * <pre>
 * &lt;beegistry&gt;
 *   &lt;key name="processName"&gt;main&lt;/key&gt;
 *   &lt;key name="mainjava"&gt;&lt;DirectoryLoader xmlns="jexa:com.dalvaza.bee"/&gt;&lt;/key&gt;
 * &lt;/beegistry&gt;
 * </pre>
 * A value is the text of its key, or its one child element, bound with JAXB through the
 * ObjectFactory of the package that the element's namespace names ("jexa:&lt;java package&gt;"
 * or "exa:&lt;package&gt;").
 */
public class Beegistry implements IBeegistry {
  private static final Logger log = Logger.getLogger("bee");
  private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");

  /**
   * Sorted so that all keys under a prefix form one contiguous range, which listing and subtree
   * removal rely on.
   */
  private final TreeMap<String, Object> cells = new TreeMap<String, Object>();
  private final Map<String, Set<BeegistryObject>> listeners = new HashMap<String, Set<BeegistryObject>>();

  /**
   * ("log4e", "LEVEL") gives "log4e.LEVEL"; a null or empty side is dropped together with its dot,
   * so ("", "LEVEL") gives "LEVEL".
   */
  public static String concatKey(String prefix, String key) {
    if (prefix == null || prefix.length() == 0) {
      return key;
    }
    if (key == null || key.length() == 0) {
      return prefix;
    }
    return prefix + "." + key;
  }

  @Override
  public synchronized Object get(String key) throws KeyNotFoundException {
    Object value = cells.get(key);
    if (value == null) {
      throw new KeyNotFoundException(key);
    }
    return value;
  }

  @Override
  public synchronized Object get(String key, Object defaultValue) {
    Object value = cells.get(key);
    return value == null ? defaultValue : value;
  }

  public synchronized boolean hasKey(String key) {
    return cells.containsKey(key);
  }

  /** The keys under prefix, relative to it when localKeyNames is true. */
  @Override
  public List<String> listKeys(String prefix, boolean recursive, boolean localKeyNames) {
    List<String> ret = new ArrayList<String>();
    for (Entry<Object> entry : listKeyValues(prefix, recursive, localKeyNames, Object.class)) {
      ret.add(entry.key);
    }
    return ret;
  }

  @Override @Deprecated
  public <T> List<T> listValues(String prefix, boolean recursive) {
    return listValues(prefix, recursive, null);
  }

  @Override
  public <T> List<T> listValues(String prefix, boolean recursive, Class<? extends T> type) {
    List<T> ret = new ArrayList<T>();
    for (Entry<T> entry : this.<T>listKeyValues(prefix, recursive, true, type)) {
      ret.add(entry.value);
    }
    return ret;
  }

  @Override @Deprecated
  public <T> List<Entry<T>> listKeyValues(String prefix, boolean recursive, boolean localKeyNames) {
    return listKeyValues(prefix, recursive, localKeyNames, null);
  }

  @Override
  @SuppressWarnings("unchecked")
  public synchronized <T> List<Entry<T>> listKeyValues(String prefix, boolean recursive, boolean localKeyNames,
      Class<? extends T> type) {
    // The dot makes prefix "log4e" match "log4e.LEVEL" but neither "log4e" itself nor "log4eX.a";
    // an empty prefix matches every key.
    String start = (prefix == null || prefix.length() == 0) ? "" : prefix + ".";
    List<Entry<T>> ret = new ArrayList<Entry<T>>();
    // The range is sorted, so the first key that no longer starts with the prefix ends it.
    for (Map.Entry<String, Object> cell : cells.tailMap(start).entrySet()) {
      if (!cell.getKey().startsWith(start)) {
        break;
      }
      String local = cell.getKey().substring(start.length());
      // Non-recursive listing skips deeper keys: under "log4e", "LEVEL" is kept and "out.file" is
      // not. A null type accepts every value.
      if ((!recursive && local.indexOf('.') != -1) || (type != null && !type.isInstance(cell.getValue()))) {
        continue;
      }
      ret.add(new Entry<T>(localKeyNames ? local : cell.getKey(), (T) cell.getValue()));
    }
    return ret;
  }

  /** Applies a batch of changes, then tells the listeners of the keys it touched. */
  public void applyChanges(BeegistryChange change) {
    // A set, so a listener matched by several entries or keys is called once, in first-matched
    // order.
    Set<BeegistryObject> toNotify = new LinkedHashSet<BeegistryObject>();
    synchronized (this) {
      for (BeegistryChange.Entry entry : change.entries) {
        if (entry.remove) {
          cells.remove(entry.key);
          // '/' follows '.' in character order, so the range from "a." to "a/" holds exactly the
          // keys below "a", such as "a.b" and "a.b.c", but not "ab".
          cells.subMap(entry.key + ".", entry.key + "/").clear();
        } else if (entry.value == null) {
          cells.remove(entry.key);
        } else {
          // A BeegistryObject is bound to the first registry that stores it, with that key; later
          // puts leave the binding unchanged.
          if (entry.value instanceof BeegistryObject && ((BeegistryObject) entry.value).refBeegistry == null) {
            ((BeegistryObject) entry.value).refBeegistry = this;
            ((BeegistryObject) entry.value).absoluteKey = entry.key;
          }
          cells.put(entry.key, entry.value);
        }
        for (Map.Entry<String, Set<BeegistryObject>> listener : listeners.entrySet()) {
          String key = listener.getKey();
          // Matches the changed key, its ancestors and its descendants: a listener on "a" hears a
          // change to "a.b", and one on "a.b" hears the removal of "a".
          if (key.equals(entry.key) || entry.key.startsWith(key + ".") || key.startsWith(entry.key + ".")) {
            toNotify.addAll(listener.getValue());
          }
        }
      }
    }
    // Called after the whole batch and outside the lock, so listeners see all changes at once and
    // may use the registry themselves.
    for (BeegistryObject listener : toNotify) {
      listener.onPostBeegistryChange();
    }
  }

  public synchronized void addChangeListener(String key, BeegistryObject listener) {
    Set<BeegistryObject> set = listeners.get(key);
    if (set == null) {
      set = new LinkedHashSet<BeegistryObject>();
      listeners.put(key, set);
    }
    set.add(listener);
  }

  public synchronized void removeChangeListener(String key, BeegistryObject listener) {
    Set<BeegistryObject> set = listeners.get(key);
    if (set != null) {
      set.remove(listener);
    }
  }

  /** Loads the keys of a configuration file, under rootKey. */
  public void loadConfiguration(String url, String rootKey, String hack) throws Exception {
    Element root;
    InputStream in = new URL(url).openStream();
    try {
      root = newDocumentBuilder().parse(in, url).getDocumentElement();
    } finally {
      in.close();
    }
    BeegistryChange change = new BeegistryChange();
    change.initialLoad = true;
    // Only direct children named "key" are read, in any namespace; with rootKey "log4e", name
    // "LEVEL" is stored as "log4e.LEVEL".
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && "key".equals(n.getLocalName())) {
        Element key = (Element) n;
        change.addEntry(concatKey(rootKey, key.getAttribute("name")), parseValue(key));
      }
    }
    log.debug("Loaded " + change.entries.size() + " keys from " + url);
    applyChanges(change);
  }

  /** Replaces each ${key} of value by the value of that key. */
  public String resolveValue(String value) throws KeyNotFoundException {
    if (value == null) {
      return null;
    }
    Matcher m = REFERENCE.matcher(value);
    StringBuffer sb = new StringBuffer();
    // A missing key throws KeyNotFoundException. Quoting keeps '$' and '\' in values literal, and
    // substituted text is not scanned again: with home "/opt", "${home}/bin" gives "/opt/bin".
    while (m.find()) {
      m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(get(m.group(1)))));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /** Builds the object that one XML element describes; the classes come from this process's class path. */
  public Object parseObject(String xml, String serviceGroup) throws Exception {
    return unmarshal(newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
  }

  private static Object parseValue(Element key) throws Exception {
    // The first child element is bound as an object; a key with no child element gets its trimmed
    // text as the value.
    for (Node n = key.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        return unmarshal((Element) n);
      }
    }
    return key.getTextContent().trim();
  }

  private static Object unmarshal(Element element) throws Exception {
    String ns = element.getNamespaceURI();
    if (ns == null || !(ns.startsWith("jexa:") || ns.startsWith("exa:"))) {
      throw new IllegalArgumentException("No Java package for element " + element.getLocalName() + " in namespace " + ns);
    }
    // The package is everything after the first colon: "jexa:com.dalvaza.bee.log" gives
    // "com.dalvaza.bee.log".
    String pkg = ns.substring(ns.indexOf(':') + 1);
    return JAXBIntrospector.getValue(JAXBHelper.getJAXBContext(pkg).createUnmarshaller().unmarshal(element));
  }

  private static DocumentBuilder newDocumentBuilder() throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness is what supplies the namespace URI and local name tested above; the
    // feature makes parsing fail on any DOCTYPE declaration.
    factory.setNamespaceAware(true);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return factory.newDocumentBuilder();
  }
}
