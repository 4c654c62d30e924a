/*
 * Plain record for one step of an exchange: the output tokens and a status compared against the
 * SSPIAuthentication codes.
 */
package com.dalvaza.ostools.windows;

public class SSPIResponse {
  public byte[] tokens;
  public int status;
}
