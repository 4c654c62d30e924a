/*
 * Starts a local snmpd in the foreground as an AgentX master on a Unix socket, then the example
 * program in a separate JVM pointed at the same socket. It reads two values of the example's tree
 * with the snmpget command. Configuration, logs and persistent state all stay in one temporary
 * folder, passed to both processes through SNMPCONFPATH and SNMP_PERSISTENT_DIR, and snmpd and
 * snmpget must be on the PATH.
 */
package com.dalvaza.net.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalvaza.net.snmp.example.Main;

/** The SNMP example as an AgentX sub-agent of a local snmpd that the test starts and stops. */
public class SnmpAgentTest {
  private static final String OID = "1.3.6.1.4.1.12039.1.3.1.99.";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder(new File("/tmp"));

  private static void write(File dir, String name, String text) throws Exception {
    Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static String snmpget(int port, String oid) throws Exception {
    // Uses a one-second timeout with no retries and prints only the value; while the agent is
    // unreachable the output is an error text rather than a number, which the polling below relies
    // on.
    Process p = new ProcessBuilder("snmpget", "-v2c", "-c", "public", "-Oqv", "-t", "1", "-r", "0",
        "127.0.0.1:" + port, oid).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    p.waitFor();
    return out;
  }

  @Test
  public void exampleCounterIsReadWithSnmpget() throws Exception {
    File dir = tmp.getRoot();
    String socket = new File(dir, "agentx").getPath();
    int port;
    // A free UDP port is picked and released so that snmpd can listen on it.
    try (DatagramSocket s = new DatagramSocket(0)) {
      port = s.getLocalPort();
    }
    // An empty MIB list makes the tools load no MIB modules, so object identifiers are given and
    // printed numerically.
    write(dir, "snmp.conf", "mibs :\n");
    write(dir, "snmpd.conf", "master agentx\nagentXSocket unix:" + socket + "\nrocommunity public 127.0.0.1\n"
        + "agentaddress udp:127.0.0.1:" + port + "\n");
    write(dir, "dalvaza.conf", "agentXSocket unix:" + socket + "\n");
    // jdk.net.hosts.file makes the agent's JVM resolve this host name to the loopback address from
    // the file instead of DNS.
    write(dir, "hosts.txt", "127.0.0.1 www.company.example\n");
    ProcessBuilder snmpd = new ProcessBuilder("snmpd", "-f", "-Lf", new File(dir, "snmpd.log").getPath());
    ProcessBuilder agent = new ProcessBuilder(Arrays.asList("java", "-Djdk.net.hosts.file=" + new File(dir, "hosts.txt"),
        "-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", System.getProperty("java.class.path"),
        Main.class.getName())).redirectErrorStream(true).redirectOutput(new File(dir, "agent.log"));
    for (ProcessBuilder pb : Arrays.asList(snmpd, agent)) {
      pb.environment().put("SNMPCONFPATH", dir.getPath());
      pb.environment().put("SNMP_PERSISTENT_DIR", new File(dir, "state").getPath());
    }
    Process master = snmpd.start();
    Process example = null;
    try {
      example = agent.start();
      String first = "";
      // Polls up to 100 times at 200 ms, about 20 seconds, until the counter reads as a number.
      for (int i = 0; i < 100 && !first.matches("\\d+"); i++) {
        Thread.sleep(200);
        first = snmpget(port, OID + "2.0");
      }
      assertTrue(first, first.matches("\\d+"));
      assertEquals("127.0.0.1", snmpget(port, OID + "1.0"));
      // After 2.5 seconds the counter must have grown.
      Thread.sleep(2500);
      assertTrue(Integer.parseInt(snmpget(port, OID + "2.0")) > Integer.parseInt(first));
    } finally {
      // Both processes are killed and awaited even when an assertion fails, the example first and
      // then the master.
      if (example != null) example.destroyForcibly().waitFor();
      master.destroyForcibly().waitFor();
    }
  }
}
