package com.dalvaza.ostools.unix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalvaza.ostools.UserACL;

import java.io.File;
import java.io.IOException;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Extended attributes and the login check through PAM. */
public class UnixTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Exit code of the command, -1 if it cannot be run. */
    private static int run(String... command) throws Exception {
        // IOException means the program could not be started, for example because it is not
        // installed. Callers then get -1.
        try {
            return new ProcessBuilder(command).inheritIO().start().waitFor();
        } catch (IOException e) {
            return -1;
        }
    }

    @Test
    public void attributeSetBySetfattrIsListed() throws Exception {
        File f = tmp.newFile();
        // Needs user extended attributes on the temporary filesystem. The value has a space in it
        // to show it is kept whole.
        assertEquals(0, run("setfattr", "-n", "user.colour", "-v", "bleu ciel", f.getPath()));
        // Names and values come back flattened as one array: name, value, name, value.
        assertArrayEquals(new String[] {"user.colour", "bleu ciel"}, ExtendedFileAttributes.list(f.getPath()));
    }

    /**
     * A wrong password is refused. As root, the test also makes a local user for the run (the PAM
     * service "login" checks it with pam_unix) and logs it in.
     */
    @Test
    public void loginChecksThePassword() throws Exception {
        String user = System.getProperty("user.name");
        try {
            // Any user's wrong password must be refused, so this part runs without privileges.
            Unix.checkLogin(user, "not the password");
            fail("a wrong password was accepted");
        } catch (IOException e) {
            // refused
        }
        Assume.assumeTrue(UserACL.isCurrentUserAdmin());
        String name = "dalvazaut";
        // Removes a user left behind by an earlier run. A failure here is expected and ignored.
        run("userdel", name);
        // -M makes no home directory. The rest is skipped when the user cannot be created.
        Assume.assumeTrue(run("useradd", "-M", name) == 0);
        try {
            // chpasswd reads "name:password" lines on its standard input.
            assertEquals(0, new ProcessBuilder("chpasswd").redirectInput(write(name + ":pw-" + name)).start().waitFor());
            String[] tokens = UserACL.checkLogin(name, "pw-" + name);
            assertEquals("user:" + Unix.getUserId(name), tokens[0]);
            assertEquals("group:" + Unix.getGroupId(name), tokens[1]);
        } finally {
            // The user is removed even when an assertion failed.
            run("userdel", name);
        }
    }

    private File write(String text) throws IOException {
        File f = tmp.newFile();
        // The trailing newline gives chpasswd a complete line.
        java.nio.file.Files.write(f.toPath(), (text + "\n").getBytes("UTF-8"));
        return f;
    }
}
