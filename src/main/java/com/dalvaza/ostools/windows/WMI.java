/*
 * Runs WMI queries through the native library. Each WMI instance holds native state, set up by
 * init and released by uninit, and instances are built by the factory of a shared WorkerThread.
 * The static WMIImpl singleton wraps each query in a Request, hands it to that worker with a WMI
 * instance, stores the rows in a Reply and returns them, logging queries that take longer than a
 * second. Process-wide native state is set up once when the class initializes and released when a
 * static helper object is collected.
 */
package com.dalvaza.ostools.windows;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIObject;
import com.dalvaza.util.concurrent.WorkerThread;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class WMI extends GNIObject implements WorkerThread.ThreadObject, Closeable {
  private static final Logger logger = Logger.getLogger("WMI");
  
  private static final WMIImpl wmi = new WMIImpl();
  
  @Override
  public void postBuild() {
  }
  
  /**
   * Reached through the WorkerThread.ThreadObject interface; releases this instance's native
   * state.
   */
  @Override
  public void preFinalize() {
    uninit();
  }
  
  public static WMIImpl get() {
    return wmi;
  }

  public static class WMIImpl {
    /**
     * The anonymous Request runs the native query on the WMI object it is given; reply.values is
     * read right after request returns, so the result depends on request having run the query by
     * then.
     */
    public String[][] query(final String q, final String[] attributes, final boolean allowmissing) throws IOException {
      final Reply reply = new Reply();
      request(new Request() {
        @Override
        public synchronized void query(WMI o) throws IOException {
          long t0 = System.nanoTime();
          try {
            reply.values = o.query(q, attributes, allowmissing);
          } finally {
            long t1 = System.nanoTime();
            // Elapsed time in whole milliseconds; 2345 ms logs as 2.345s, and exactly 1000 ms is
            // not logged.
            long t = (t1 - t0) / 1000000;
            if (t > 1000) {
              // Inside finally, so a slow query is logged even when it throws, and the exception
              // still propagates.
              logger.warn("T query took " + String.format("%d.%03d", t / 1000, t % 1000) + "s: " + this);
            }
          }
        } 
        
        public String toString() {
          // Makes the slow-query warning show the query text.
          return q;
        }
      });
      return reply.values;
    }
    
    public String[][] query(final String q, final String[] attributes) throws IOException {
      return query(q, attributes, false);
    }
  }
  
  private WMI() {
    // The constructor is private, so only the worker's factory and main create instances.
    init();
  }
  
  protected static interface Request extends WorkerThread.Request<WMI> {}
  
  @SuppressWarnings("unused")
  protected static class Reply {
    /**
     * volatile so a value written by whichever thread runs the request is seen by the caller.
     */
    volatile String[][] values;
  }
  
  private static final WorkerThread<WMI> worker = new WorkerThread<WMI>(
    new WorkerThread.Factory<WMI>() {
      @Override
      public WMI build() {
        return new WMI();
      }
    }
  );
  
  protected static void request(Request request) throws IOException {
    // Throws IOException from the request back to the WMIImpl caller.
    worker.request(request);
  }
  
  @Override
  public void close() {
    // close, finalize and preFinalize all call uninit.
    uninit();
  }

  @Override
  public void finalize() {
    uninit();
  }
  
  public native String[][] query(String q, String[] attributes, boolean allowmissing) throws IOException;
  
  public String[][] query(String q, String[] attributes) throws IOException {
    return query(q, attributes, false);
  }
  
  protected native void init();
  protected native void uninit();
  
  protected static native void initProcess();
  protected static native void uninitProcess();
  
  static {
    System.loadLibrary(GNI.getLibraryName("com.dalvaza.ostools.windows"));
    // Runs after the library loads, since initProcess is itself native; it runs once, when the
    // class initializes.
    initProcess();
  }
  
  public static void main(String[] args) throws IOException {
    if (args.length == 0) {
      System.err.println("Usage: ... <query> [<attribute> ...] ");
      System.err.println("Example: ... \"SELECT * FROM Win32_OperatingSystem\" \"Name\"");
    } else {
      // Builds its own instance directly instead of going through the worker.
      WMI wmi = new WMI();
      try {
        String query = args[0];
        // Arguments after the query; with only a query given this is an empty array.
        String[] attributes = Arrays.copyOfRange(args, 1, args.length);
        System.out.println("WMI query: " + query);
        String[][] values = wmi.query(query, attributes);
        System.out.println("WMI query successfully executed");
        for (int i = 0; i < attributes.length; ++i) {
          // Expects one row per attribute: values[i] belongs to attributes[i], so for "Name" it
          // prints the array of names returned.
          System.out.println("\t" + attributes[i] + " == " + Arrays.toString(values[i]));
        }
      } finally {
        // Releases the native state even when the query throws.
        wmi.close();
      }
    }
  }
  
  // Releases the process-wide WMI state when collected.
  private static final Object staticFinalizer = new Object() {
    // Held in a static field, so it can only be collected once the WMI class itself is unloaded.
    public void finalize() {
      WMI.uninitProcess();
    }
  };
}
