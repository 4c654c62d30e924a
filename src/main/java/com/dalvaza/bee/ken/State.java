/*
 * Lists process states, each with the text toString returns, and sorts them into running,
 * not-running and transitional groups.
 */
package com.dalvaza.bee.ken;

/**
 * Bee State types.
 */

public enum State {

  CODE_UNKNOWN("unknown"),
  CODE_STARTING("starting"),
  CODE_STARTED("started"),
  CODE_NOT_RESPONDING("not responding"),
  CODE_STOPPING("stopping"),
  CODE_STOPPED("stopped"),
  CODE_DEAD("dead"),
  CODE_FAILED_START("start failed"),
  CODE_FAILED_STOP("stop failed");

  private final String state;
  /**
   * Mutable on a shared enum constant, so a comment set here is seen wherever that state is used.
   */
  private String comment;

  public boolean isNotRunning() {
    return this == CODE_UNKNOWN || this == CODE_STOPPED || this == CODE_DEAD
        || this == CODE_FAILED_START;
  }

  /**
   * Exactly one of isRunning and isNotRunning holds for each state; a failed stop counts as
   * running, a failed start does not.
   */
  public boolean isRunning() {
    return this == CODE_STARTING || this == CODE_STARTED || this == CODE_NOT_RESPONDING
        || this == CODE_STOPPING || this == CODE_FAILED_STOP;

  }

  public boolean isTransitional() {
    return this == CODE_STARTING || this == CODE_STOPPING;
  }

  public boolean equals(String status) {
    return status.equals(state);
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public String getComment() {
    return comment;
  }

  State(String state) {
    this.state = state;
  }

  @Override
  public String toString() {
    return state;
  }
}
