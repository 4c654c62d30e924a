/*
 * Java front end to a native profiler. enable and disable set a Java flag and tell the native
 * side, and the timer wrappers skip the native call entirely while the flag is false. mergeClear
 * calls mergeToGlobal and then clear(true), but only when profiling is enabled.
 */
package com.dalvaza.util;

public class NGProfiler
{
  /**
   * Checked in Java so that disabled profiling costs no native transition.
   */
  private static boolean PROFILER_ENABLED = false; // short circuit calls to profile methods

  static {
    System.loadLibrary("jnicomdalvazautil");
  }
  
  public static void enable()
  {
    PROFILER_ENABLED = true;
    enable_();
  }
  private static native void enable_();

  public static void disable()
  {
    PROFILER_ENABLED = false;
    disable_();
  }
  private static native void disable_();

  public static boolean enabled()
  {
    return PROFILER_ENABLED;
  }
  
  public static void startTimer(final String name)
  {
    // The one-argument form uses stack=true, cpu=true and level 1.
    if (PROFILER_ENABLED)
      startTimer_(name, true, true, 1);
  }

  public static void startTimer(final String name, boolean stack, boolean cpu, int level)
  {
    if (PROFILER_ENABLED)
      startTimer_(name, stack, cpu, level);
  }

  public static void stopTimer()
  {
    if (PROFILER_ENABLED)
      stopTimer_();
  }

  private static native void startTimer_(final String name, boolean stack, boolean cpu, int level);
  private static native void stopTimer_();

  /**
   * These four natives have no flag check, so they reach the library even while profiling is
   * disabled.
   */
  public static native String getStack(boolean accumulate);
  public static native String getCallTree(boolean accumulate);
  public static native void clear(boolean accumulate);
  public static native void mergeToGlobal();
  
  public static void mergeClear()
  {
    if (PROFILER_ENABLED) {
      mergeToGlobal();
      clear(true);
    }
  }
}
