/*
 * Publishes two values through the process-wide SNMP agent, a resolved host address and an
 * integer, then updates the integer once a second, without end.
 */
package com.dalvaza.net.snmp.example;

import com.dalvaza.net.snmp.SnmpProcessAgentClass;
import com.dalvaza.net.snmp.SnmpVariable;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Main {
  public static void main(String[] args) {
    SnmpProcessAgentClass agent=  SnmpProcessAgentClass.getProcessAgent();
    try {

      SnmpVariable myVar1 = new SnmpVariable(InetAddress.getByName("www.company.example"));
      SnmpVariable myVar2 = new SnmpVariable(Integer.valueOf(0));
      agent.put("1.3.6.1.4.1.12039.1.3.1.99.1.0",myVar1);
      agent.put("1.3.6.1.4.1.12039.1.3.1.99.2.0",myVar2);
      // The first update, after one second, sets 42 (0x2A), the next one 43, and so on.
      int i = 0x2A;
      while (true) {
        try { Thread.sleep(1000); } catch (InterruptedException ie) {}
        myVar2.set(Integer.valueOf(i));
        i++;
      }
    } catch (UnknownHostException e) {
      System.err.println("Error: " + e);
    }
  }
}
