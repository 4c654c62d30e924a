/*
 * Runs DumpGDS in a separate JVM with a single argument and checks that it exits with status 1 and
 * prints its usage line.
 */
package com.dalvaza.gds.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DumpGDSTest {
  @Test public void wrongArgumentsPrintTheUsage() throws Exception {
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        "-Djava.library.path=" + System.getProperty("java.library.path"), DumpGDS.class.getName(), "onlyOne")
        .redirectErrorStream(true).start();
    // The output is read to its end before waitFor, and stderr is merged into it, so the usage
    // text is captured whichever stream it goes to.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(1, p.waitFor());
    assertTrue(out, out.contains("Usage: DumpGDS [--with-values] $parentDir $gdsName"));
  }
}
