/*
 * Times named, nestable events on each thread and adds up call counts and microsecond totals per
 * name in a map shared by all threads. startEvent pushes onto the calling thread's stack, and
 * stopEvent pops the newest entry and reports the elapsed nanoseconds. reportEvent is synchronized
 * because the map and the counter are shared.
 */
package com.dalvaza.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class EventsTracer
{
  static class Trace
  {
    long nbCalls;
    long totalMicroTime; // microsecond
  }
  
  static Map<String, Trace> map;
  static long totalCalls;
  
  static class Event 
  {
    String name;
    long startTime;
  }

  /**
   * Each thread keeps its own stack of open events, so nested timings on different threads never
   * mix.
   */
  static ThreadLocal<List<Event> > tl = new ThreadLocal<List<Event> >();
  
  public static void startEvent(final String name) {
    if (tl.get() == null) {
      tl.set(new ArrayList <Event> ());
    }
    Event e = new Event();
    e.name = name;
    e.startTime = System.nanoTime();
    tl.get().add(e);
  }
  
  public static void stopEvent() {
    // Pops the innermost open event, so stops must match starts in last-in-first-out order on the
    // same thread; calling it with no prior startEvent on this thread hits a null list.
    Event stopped = tl.get().remove(tl.get().size() - 1);
    reportEvent(stopped.name, System.nanoTime() - stopped.startTime);
  }
  
  public static synchronized void reportEvent(final String path, long nanoTime) {
    if (map == null)
      map = new HashMap <String, Trace> ();
    
    Trace t = map.get(path);
    
    if (t == null) {
      t = new Trace();
      map.put(path, t);
    }
    
    t.nbCalls++;
    // Integer division drops the remainder, so 1999 ns adds only 1 µs.
    t.totalMicroTime += nanoTime/1000;
    
    // The check uses the value before the increment, so the 1st, 11th, 21st and later reports each
    // trigger a log dump.
    if (totalCalls++ % 10 == 0)
      logEvents();
  }
  
  public static void logEvents() {
    if (map == null)
      return;
    
    if (logger.isTraceEnabled()) {
      logger.trace("Recorded events: ");
      for (String name : map.keySet()) {
        Trace t = (Trace) map.get(name);
        // avg is an integer division of the totals, for example 2500 µs over 3 calls logs 833.
        logger.trace(" " + name + 
            "\tavg=" + t.totalMicroTime/t.nbCalls + 
            "\t calls=" + t.nbCalls + "" +
            "\ttime=" + t.totalMicroTime);
      }
    }
    
  }
  
  private static Logger logger = Logger.getLogger("debug.trace.events");
}
