/*
 * Declares the six log operations, with typed inputs and results, that the servlet delegate
 * exposes over HTTP.
 */
package exa.log.server;

import exa.bee.LongValue;

public interface GlobalLogInterface {
  void addGlobalLogEntry(AddGlobalLogEntry in);
  
  GlobalLogEntryList getGlobalLogs(GetGlobalLogs in);
  
  GlobalLogEntryList getLastLogs();
  
  void clearGlobalLogEntryStore();
  
  void flushGlobalLogEntryStore();
  
  LongValue countGlobalLogEntries();
}
