/*
 * Runs NGTestRunner in a child JVM on the nested test classes and reads back the XML report it
 * writes for each class. Failing holds one passing and one failing annotated test. The checks
 * cover the exit code, the counts and names in each report, and a run that is given an unknown
 * class name.
 */
package com.dalvaza.junit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvaza.bee.protocols.URLPathResolver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NGTestRunnerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Passes: a test* method without @Test, in its own directory behind data:, and an ignored test. */
    public static class Passing extends NGTestCase {
        public void testScratchDirectory() throws Exception {
            // root comes from NGTestCase; the data: path must resolve to a/b beneath it.
            assertTrue(root.isDirectory());
            assertEquals(new File(root, "a/b"), URLPathResolver.resolvePathRW("data:///a/b"));
        }

        @Ignore
        @Test
        public void ignored() {
            fail("ignored tests do not run");
        }
    }

    public static class Failing {
        @Test
        public void passes() {
        }

        @Test
        public void fails() {
            assertEquals("expected", "actual");
        }
    }

    /** Runs NGTestRunner in its own JVM with its reports in the temporary folder; checks its exit code. */
    private void run(int exitCode, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Djava.library.path=" + System.getProperty("java.library.path"), NGTestRunner.class.getName(),
            "--xmldir", tmp.getRoot().getPath()));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // Each child run gets its own new folder in NGTESTDIR, apart from the --xmldir folder
        // where the reports go.
        pb.environment().put("NGTESTDIR", tmp.newFolder().getPath());
        Process p = pb.start();
        // The output is read to its end before waitFor and serves as the assertion message, so a
        // wrong exit code shows what the runner printed.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, exitCode, p.waitFor());
    }

    private String report(Class<?> c) throws Exception {
        // Reports are named TEST- plus Class.getName, which for a nested class is the binary name
        // with a dollar sign between outer and inner class.
        return new String(Files.readAllBytes(new File(tmp.getRoot(), "TEST-" + c.getName() + ".xml").toPath()),
            StandardCharsets.UTF_8);
    }

    @Test
    public void passingClassExitsZeroWithItsReport() throws Exception {
        run(0, Passing.class.getName());
        String xml = report(Passing.class);
        // Two tests are counted, one of them skipped: the @Ignore method is reported rather than
        // left out.
        assertTrue(xml, xml.contains("tests=\"2\" failures=\"0\" errors=\"0\" skipped=\"1\""));
        assertTrue(xml, xml.contains("name=\"testScratchDirectory\""));
    }

    @Test
    public void failuresAndUnknownNamesExitOne() throws Exception {
        run(1, Failing.class.getName());
        String xml = report(Failing.class);
        assertTrue(xml, xml.contains("tests=\"2\" failures=\"1\" errors=\"0\" skipped=\"0\""));
        assertTrue(xml, xml.contains("name=\"fails\" time=") && xml.contains("type=\"org.junit.ComparisonFailure\">"));
        // An unknown class name makes the whole run exit with 1, even though Passing itself
        // passes.
        run(1, Passing.class.getName(), "com.dalvaza.NoSuchTest");
    }
}
