/*
 * Exercises the native OS tools in a temporary folder: the kernel version, file attributes with an
 * ACL entry added by setfacl, directory listing, change watching, and starting and ending child
 * processes. Several cases call external commands such as setfacl, sh and sleep, so the system
 * running them must provide these.
 */
package com.dalvaza.ostools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The OS tools on files, directories and processes. */
public class OSToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void kernelVersionIsTheRunningOne() {
        // Only the major and minor numbers are compared, as a prefix of os.version.
        assertTrue(System.getProperty("os.version").startsWith(Kernel.versionMajor() + "." + Kernel.versionMinor()));
    }

    @Test
    public void attributesAndACLOfAFile() throws Exception {
        File f = tmp.newFile("a.txt");
        Files.write(f.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // The value is in milliseconds and ends in three zeros, so it is a whole number of seconds
        // and reads back exactly.
        f.setLastModified(1500000000000L);
        // Grants the nobody user read and write; the ACL read back must then hold exactly one
        // entry for that user with both flags set.
        assertEquals(0, new ProcessBuilder("setfacl", "-m", "u:nobody:rw", f.getPath()).start().waitFor());
        FileAttributes a = new FileAttributes(f);
        assertEquals(FileAttributes.STAT_FILE, a.getFlags());
        assertEquals(5, a.length());
        assertEquals(1500000000000L, a.lastModified());
        ACList acl = a.getACL();
        assertEquals(UserACL.getCurrentUser(), acl.owner);
        String nobody = UserACL.getUser("nobody");
        assertEquals(1, Arrays.stream(acl.entries)
            .filter(e -> e.identifier.equals(nobody) && e.flags == (ACEntry.READ | ACEntry.WRITE)).count());
        assertEquals("nobody", ACInfo.getName(nobody));

        FileAttributes missing = new FileAttributes(new File(tmp.getRoot(), "missing"));
        assertFalse(missing.exists());
        // A missing file still yields an object, and its string form shows the path followed by an
        // error flag.
        assertEquals(tmp.getRoot() + "/missing, flags={error}", missing.toString());
    }

    @Test
    public void listing() throws Exception {
        tmp.newFile("a");
        tmp.newFolder("b");
        List<String> names = new ArrayList<>();
        try (Directory dir = new Directory(tmp.getRoot())) {
            for (String name : dir) {
                names.add(name);
            }
        }
        // Names are sorted before the comparison, so the listing order is not relied on; the
        // expected list has no . or .. entries.
        names.sort(null);
        assertEquals(Arrays.asList("a", "b"), names);
    }

    @Test(expected = IOException.class)
    public void listingAMissingDirectoryFails() throws Exception {
        new Directory(new File(tmp.getRoot(), "missing"));
    }

    @Test
    public void watchSeesAFileAddedAndRenamedInASubDirectory() throws Exception {
        File sub = tmp.newFolder("sub");
        // The watch is set on the parent folder but must report events inside sub, which was
        // created before the watch started.
        DirectoryListener watch = new DirectoryListener(tmp.getRoot());
        try {
            File a = new File(sub, "a");
            assertTrue(a.createNewFile());
            assertTrue(a.renameTo(new File(sub, "b")));
            List<String> seen = new ArrayList<>();
            // Reads batches of events with a 2000 ms wait, until two events have been seen or a
            // read returns null.
            for (FileEvent[] events; seen.size() < 2 && (events = watch.readEvents(2000)) != null;) {
                for (FileEvent e : events) {
                    seen.add(e.kind + " " + (e.previousPath != null ? e.previousPath + " => " : "") + e.path);
                }
            }
            assertEquals(Arrays.asList(FileEvent.FILE_ADDED + " " + a, FileEvent.FILE_RENAMED + " " + a + " => " + sub + "/b"),
                seen);
        } finally {
            watch.close();
        }
    }

    @Test
    public void execHandsBackOutputAndExitCode() throws Exception {
        // The second array passes V=! to the child; the script echoes its stdin line with V
        // appended, writes e to stderr and exits with 3.
        Process p = Process.exec(new String[] {"sh", "-c", "read x; echo \"$x$V\"; echo e >&2; exit 3"}, new String[] {"V=!"});
        // Stdin is closed after the line is written, so the child also reaches end of input.
        try (OutputStream in = p.getOutputStream()) {
            in.write("hi\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(3, p.waitFor());
        assertEquals(3, p.exitValue());
        assertFalse(p.isAlive());
        // Standard output and standard error come back on separate streams.
        assertEquals("hi!\n", IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8));
        assertEquals("e\n", IOUtils.toString(p.getErrorStream(), StandardCharsets.UTF_8));
        p.destroy();
    }

    @Test
    public void destroyEndsAChild() throws Exception {
        Process p = Process.exec(new String[] {"sleep", "60"});
        assertTrue(Process.isAlivePid(p.getPid()));
        p.destroy();
        // The expected exit value is 128 plus 15, the shell-style code for a process ended by
        // signal 15.
        assertEquals(128 + 15, p.waitFor());
    }

    @Test(expected = IOException.class)
    public void execOfAMissingProgramFails() throws Exception {
        // exec must throw for a program that does not exist instead of returning a process.
        assertNotNull(Process.exec(new String[] {"/no/such/program"}));
    }
}
