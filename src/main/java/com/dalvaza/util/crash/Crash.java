/*
 * Lets code declare named crash points and fire them through a native library. add registers a
 * point with one of the ACTION_ constants, and check or checkWithProbability fire a point by name.
 * Every public entry first calls initIfNeeded, which registers the points listed in the NGCRASH
 * environment variable.
 */
package com.dalvaza.util.crash;

import com.dalvaza.gni.GNI;

import java.util.Random;

/** Access to native crash points */
public class Crash {
  public static void add(String crashpoint, int action) {
    initIfNeeded();
    add_(crashpoint, action);
  }

  /** Checks if a crash point is defined and raises it matching its action */
  public static void check(String curpoint) {
    initIfNeeded();
    check_(curpoint);
  }

  public static void checkWithProbability(String curpoint, double proba) {
    initIfNeeded();
    // nextDouble lies in [0, 1), so proba 0.25 fires about one call in four, proba 0 or below
    // never fires, and 1 or above always does.
    if (random.nextDouble() < proba) {
      check_(curpoint);
    }
  }

  // --- Implementation -------------------------------------------------------

  private static native void add_(String crashpoint, int action);
  private static native void check_(String curpoint);

  /** Read the NGCRASH environment variable */
  private static void initIfNeeded() {
    if (!initialized && System.getenv("NGCRASH") != null) {
      // NGCRASH is a comma list of name or name:action entries. "a:hang-thread,b" registers a with
      // ACTION_HANG_THREAD and b with ACTION_CRASH.
      for (String s: System.getenv("NGCRASH").split(",")) {
        // Parse a potential action property
        if (s.contains(":")) {
          final String []chunks = s.split(":");
          if (chunks.length > 1 && chunks[1].equalsIgnoreCase("crash")) {
            add_(chunks[0], Crash.ACTION_CRASH);
          } else if (chunks.length > 1 && chunks[1].equalsIgnoreCase("hang-thread")) {
            add_(chunks[0], Crash.ACTION_HANG_THREAD);
          } else if (chunks.length > 1 && chunks[1].equalsIgnoreCase("hang-process")) {
            add_(chunks[0], Crash.ACTION_HANG_PROCESS);
          } else {
            // An unknown or empty action registers the whole entry, colon included, as the point
            // name with ACTION_CRASH.
            add_(s, Crash.ACTION_CRASH);
          }
        } else {
          add_(s, Crash.ACTION_CRASH);
        }
      }
    }
    random.setSeed(System.currentTimeMillis());
    initialized = true;
  }

  public static final int ACTION_CRASH = 1;
  public static final int ACTION_HANG_THREAD = 2;
  public static final int ACTION_HANG_PROCESS = 3;

  protected static volatile boolean initialized = false;
  private static Random random = new Random();

  static {
    System.loadLibrary(GNI.getLibraryName("com.dalvaza.util.crash"));
  }
}
