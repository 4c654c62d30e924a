/*
 * Tests the cvadmin command line in two ways. execute runs the standalone executor in this JVM
 * with System.out and System.err swapped for in-memory streams. cvadmin launches a separate JVM
 * with the same class path and NGDATADIR set to the temporary root, and fails unless that JVM
 * exits with 0. The in-process tests check help text, unknown commands and missing parameters. The
 * out-of-process tests first place key files or a key store in a "security" folder of that data
 * directory for the command to read.
 */
package com.dalvaza.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import com.dalvaza.bee.tools.CertificateConsole;
import com.dalvaza.bee.tools.CryptoConsole;
import com.dalvaza.license2.tools.LicenseConsole;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CvadminTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the executor in this JVM; returns the exit code, the output in out[0] and errors in out[1]. */
    private int execute(String[] out, String... args) throws Exception {
        PrintStream stdout = System.out, stderr = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        // Autoflush is on so every line printed is already in the byte buffers when they are read
        // in the finally block.
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            return new StandaloneConsoleExecutor(CertificateConsole.class, CryptoConsole.class, LicenseConsole.class).run(args);
        } finally {
            // The real streams are restored before the buffers are read, so a run that throws
            // still gives back the console, and out receives whatever was written before the
            // exception.
            System.setOut(stdout);
            System.setErr(stderr);
            out[0] = o.toString();
            out[1] = e.toString();
        }
    }

    /** Runs cvadmin in its own JVM with NGDATADIR in the temporary folder, as bin/run does; returns its output. */
    private String cvadmin(String... args) throws Exception {
        List<String> cmd = new java.util.ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Djava.library.path=" + System.getProperty("java.library.path"), "com.dalvaza.console.Cvadmin"));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("NGDATADIR", tmp.getRoot().getPath());
        Process p = pb.start();
        // All output is read before waitFor so the child cannot block on a full pipe. Errors are
        // merged into the same stream and appear in the assertion message on a non-zero exit.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    private static String pem(String type, byte[] der) {
        // The MIME encoder splits the Base64 text into lines of at most 76 characters, the usual
        // PEM body layout.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n";
    }

    @Test
    public void helpPrintsEveryCommand() throws Exception {
        String[] out = new String[2];
        assertEquals(0, execute(out, "help"));
        assertTrue(out[0], out[0].contains("cvadmin utils import-certificate --cert-file <value> [--alias jetty] [--password dalvaza]"));
        assertTrue(out[0], out[0].contains("cvadmin licensing list-users"));
    }

    @Test
    public void unknownCommandAndMissingParameterAreRefused() throws Exception {
        String[] out = new String[2];
        // utils has no sign-password command, so the run exits with 1 and the error on stderr is
        // followed by the usage text.
        assertEquals(1, execute(out, "utils", "sign-password"));
        assertTrue(out[1], out[1].startsWith("Unknown command: utils sign-password\nUsage:"));
        assertEquals(1, execute(out, "encrypt-password"));
        assertTrue(out[1], out[1].startsWith("Missing required parameter --password\n\ncvadmin utils encrypt-password"));
        // out holds only the last call's output, because each execute overwrites both slots.
        assertEquals("", out[0]);
    }

    @Test
    public void encryptThenDecryptWithKeysOfTheSecurityDir() throws Exception {
        File security = tmp.newFolder("security");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // getEncoded gives PKCS#8 bytes for the RSA private key and X.509 SubjectPublicKeyInfo
        // bytes for the public key, matching the PEM labels used.
        Files.write(new File(security, "conf.key").toPath(), pem("PRIVATE KEY", keys.getPrivate().getEncoded()).getBytes());
        Files.write(new File(security, "conf.pub").toPath(), pem("PUBLIC KEY", keys.getPublic().getEncoded()).getBytes());
        String encrypted = cvadmin("utils", "encrypt-password", "--password", "s3cret").trim();
        assertTrue(encrypted, encrypted.startsWith("Encrypted password: "));
        // The encrypted text after the label is fed back to decrypt-password, so the round trip
        // only passes if both commands read the same key pair from the security folder.
        assertEquals("Password: s3cret\n",
            cvadmin("utils", "decrypt-password", "--password", encrypted.substring("Encrypted password: ".length())));
    }

    @Test
    public void certificateIsImportedUnderTheDefaultAlias() throws Exception {
        File ks = new File(tmp.newFolder("security"), "trusted.servers.ks");
        KeyStore store = KeyStore.getInstance("JKS");
        // Loading from null creates an empty JKS store. It is saved under "dalvaza", the default
        // password shown in the help text.
        store.load(null, null);
        try (FileOutputStream os = new FileOutputStream(ks)) {
            store.store(os, "dalvaza".toCharArray());
        }
        File cert = new File(tmp.getRoot(), "c.pem");
        Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=test.example",
            "-keyout", new File(tmp.getRoot(), "c.key").getPath(), "-out", cert.getPath()).redirectErrorStream(true).start();
        // The openssl output is drained before waiting so the process cannot stall on a full pipe.
        openssl.getInputStream().readAllBytes();
        assertEquals(0, openssl.waitFor());
        assertEquals("Checking cert file format.\nCert file format detected : PEM\nCertificate successfully imported.\n",
            cvadmin("utils", "import-certificate", "--cert-file", cert.getPath()));
        try (FileInputStream is = new FileInputStream(ks)) {
            store.load(is, "dalvaza".toCharArray());
        }
        // "jetty" is the default alias from the help text, and no alias was passed to
        // import-certificate.
        assertTrue(store.isCertificateEntry("jetty"));
    }
}
