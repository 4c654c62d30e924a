/*
 * Contract the reflectively loaded service class must implement: start and stop hooks.
 */
package com.dalvaza.service.implementation;

public interface ServiceImplementation
{
  void onStart();
  void onStop();
}
