package com.dalvaza.bee;

/** The global beegistry accessor. Used to store data during the current program execution. */
public final class GlobalBeegistry extends Beegistry {
  public static GlobalBeegistry instance() {
    return instance_;
  }
  /**
   * Created when the class loads, so instance() never returns null.
   */
  private static GlobalBeegistry instance_ = new GlobalBeegistry();

}
