/*
 * Declares the management interface for connection statistics: operations to switch collection on
 * or off and reset it, plus getters that JMX exposes as read-only attributes.
 */
package com.dalvaza.bee;

/**
 * Interface to create readable MBeans about connection statistics.
 */
public interface ConnectionStatsMBean {
  /**
   * Methods without a get prefix are exposed as JMX operations rather than attributes.
   */
  public void enableConnectionStats();
  public void disableConnectionStats();
  public void statsReset();

  public int  getConnectionsRequestsMax();
  public int  getConnectionsRequestsAve();
  public long getConnectionsDurationMax();
  public long getConnectionsDurationAve();
  public int  getConnectionsOpenMax();

  public int  getConnectionsOpen();
  public int  getConnections();

  public int  getConnectionsRequestsMin(); 
  public int  getConnectionsOpenMin(); 
  public long getConnectionsDurationTotal();
  public long getConnectionsDurationMin();
  public int getRequests();
}
