/*
 * Tests that class loaders pick up jars named by path patterns. Each test first writes a jar
 * holding only the nested Plugin class into a folder under a per-test temporary root, then checks
 * which loader defined the class. The factory test covers a one-folder "*.jar" pattern, delegation
 * of platform classes and reuse of the loader for the same pattern string. The other test covers a
 * recursive "**" pattern added to an existing Jetty web-app loader.
 */
package com.dalvaza.classloaders;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassLoadersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static class Plugin {
    }

    private static final String PLUGIN = Plugin.class.getName();

    /** A jar holding the Plugin class, in a new folder under the temporary folder. */
    private File jarIn(String folder) throws Exception {
        File dir = new File(tmp.getRoot(), folder);
        dir.mkdirs();
        File jar = new File(dir, "plugin.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
             InputStream in = Plugin.class.getResourceAsStream("ClassLoadersTest$Plugin.class")) {
            // The entry name mirrors the binary class name, so the nested class is stored under a
            // path ending in "ClassLoadersTest$Plugin.class", which is where a jar loader looks
            // for it.
            out.putNextEntry(new ZipEntry(PLUGIN.replace('.', '/') + ".class"));
            in.transferTo(out);
        }
        return dir;
    }

    @Test
    public void factoryLoadsTheJarsOfAFolderChildFirstAndCachesTheLoader() throws Exception {
        String elements = jarIn("lib").getPath() + "/*.jar";
        ClassLoader loader = ClassLoadersFactory.get(elements);
        // Plugin is also on the test's own class path, so finding this loader as its definer shows
        // the jar was searched before the parent.
        assertSame(loader, loader.loadClass(PLUGIN).getClassLoader());
        assertSame(String.class, loader.loadClass("java.lang.String"));
        assertSame(loader, ClassLoadersFactory.get(elements));
    }

    @Test
    public void webAppClassLoaderGetsTheJarsOfTheExtraClassPath() throws Exception {
        jarIn("webapp/deep/er");
        WebAppClassLoader loader = new WebAppClassLoader(null, new WebAppContext());
        JarPathClassLoader.addClasspathElements(loader, tmp.getRoot().getPath() + "/webapp/**/*.jar");
        Class<?> c = loader.loadClass(PLUGIN);
        assertSame(loader, c.getClassLoader());
        // A Class object distinct from the test's own Plugin shows the jar's copy was defined, not
        // the one already loaded.
        assertNotSame(Plugin.class, c);
    }
}
