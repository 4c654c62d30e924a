package com.dalvaza.junit;

import com.dalvaza.bee.Queen;
import com.dalvaza.bee.protocols.URLPathResolver;
import com.dalvaza.gni.GNI;
import com.dalvaza.log4ng.Log4NG;
import com.dalvaza.log4ng.Log4NGContext;
import com.dalvaza.util.FileUtils;
import com.dalvaza.util.RuntimeUtils;
import com.dalvaza.util.StringUtils;

import exa.io2.fs.WormFSFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.Reference;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.rules.TestWatcher;
import org.junit.rules.Timeout;
import org.junit.runner.Description;
import org.junit.runner.RunWith;
import org.junit.runners.model.Statement;

/**
 * Test case class which provides a random identifier and a dedicated directory
 * to each test.
 *
 * To run a unit test, we need to operate in a testing directory (it is a path combination
 * of $NGTESTDIR, $NGARCH, package and a random suffix). This path is available to each test
 * method at runtime (see rootPath). setUp() method is called at the beginning of each test run and
 * tearDown() at the end.
 * A handler "data" is registered, resolving paths inside the testing directory.
 *
 * When cleanupRootPathBetweenEachTest is false, the testing directory is created once per
 * test class and removed after the last test of the class.
 */
@RunWith(NGTestRunner.class)
public abstract class NGTestCase extends Assert {
    static protected Logger logger = Logger.getLogger("junit");

    /**
     * When false, all tests of a class share one directory, created in initialization() and
     * deleted in finalization().
     */
    static protected boolean cleanupRootPathBetweenEachTest = true;

    static public String getNGFile(final String file){
    	// On Windows this gives a UNC path with backslashes turned to slashes; for example "a\b"
    	// becomes \\ng\ng/a/b.
    	if(onWindows())
    		return "\\\\ng\\ng/" + file.replace('\\', '/');
    	else
    		return "/ng/" + file;
    }
    
    static public String getUTFile(final String file) {
        // For example, off Windows getUTFile("x.txt") is "/ng/sdk/ut/x.txt".
        return getNGFile("sdk/ut/" + file);
    }

    @BeforeClass
    public static void initialization() {
        Queen.initBeeSystem();

        Logger.getRootLogger().setLevel(org.apache.log4j.Level.INFO);
        // A log4ng failure is only printed, so the tests still run.
        try {
            Log4NG.setRootLevel("info");
        } catch(Exception e) {
            System.out.println("Cannot initialize log4ng: " + e.getMessage());
        }

        if(!cleanupRootPathBetweenEachTest) {
            // The class rule has already recorded the package here, because class rules wrap the
            // @BeforeClass methods.
            initRootPath();
        }
    }

    @AfterClass
    public static void finalization() {
        if(!cleanupRootPathBetweenEachTest) {
            cleanupRootPath();
            // A good citizen always cleans after its own
            WormFSFactory.destroy();
        }
    }

    @Before
    public void ngBefore() throws Exception {
        // The test name is already set, because the watcher rule's starting() runs before @Before
        // methods.
        Log4NGContext.push("[" + testIdentity.getTestName() + "]");
        // With a shared directory, it is created here only if no identifier has been set yet.
        if(cleanupRootPathBetweenEachTest || testIdentifier == null) {
            initRootPath();
        }
        setUp();
    }

    @After
    public void ngAfter() throws Exception {
        // tearDown runs before the directory is deleted, so it can still use files in it.
        tearDown();
        if(cleanupRootPathBetweenEachTest) {
            cleanupRootPath();
            WormFSFactory.destroy();
        }
        Log4NGContext.pop();
    }

    private static void initRootPath() {
        testIdentifier = StringUtils.getRandomString(6);
        suiteRoot = pickTestSuiteDirectory();
        suiteRootPath = suiteRoot.getAbsolutePath();
        root = pickNonExistingTestDirectory(suiteRoot, testIdentifier);
        rootPath = root.getAbsolutePath();

        // The "data" handler is re-registered each time so it always resolves into the current
        // root.
        URLPathResolver.registerHandler("data", new TestDataDir(root));
    }

    private static void cleanupRootPath() {
        // Deletion failures are only logged, so cleanup never fails a test.
        if( root != null && root.exists() && root.isDirectory()) {
            try {
                GNI.deleteDir(root);
            } catch(IOException e) {
                // The cause's message is logged when there is one, since it is usually more
                // specific.
                logger.warn("Could not delete directory " + rootPath + ": " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
            }
        }
    }


    /**
     * Returns current user name, picked from $USER, $USERNAME environment variables or the user.name property
     * @return user name
     */
    private static String _username()
    {
        // Lookup order is $USER, then $USERNAME, then the user.name property.
        String userName  = System.getenv("USER");
        if(userName == null) {
            userName = System.getenv("USERNAME");
        }
        if(userName == null) {
            userName = System.getProperty("user.name");
        }
        return userName;
    }

    /**
     * Returns system temporary directory by looking for $TEMP then $TMP environment variables,
     * falling back to the platform default temporary directory
     * @return temporary directory
     */
    private static String _tmpdir() {
        // Lookup order is $TEMP, then $TMP, then a fixed per-platform default.
        String tmp = System.getenv("TEMP");
        if(tmp == null) {
            tmp = System.getenv("TMP");
            if(tmp == null) {
                if(onWindows()) {
                    tmp = "C:\\Windows\\Temp";
                } else {
                    tmp = "/tmp";
                }
            }
        }
        return tmp;
    }

    /** Directory in which we will try to pick a non existing subdirectory. */
    public static File pickTestRootDirectory()
    {
        File baseDirectory;
        String testdir = System.getenv("NGTESTDIR");

        // Without $NGTESTDIR, <tmp>/<user> is used if it exists, otherwise
        // <java.io.tmpdir>/<user>/junitdata/. The chosen directory is created either way.
        if(testdir == null) {
            baseDirectory = new File(_tmpdir(), _username());
            if(!baseDirectory.exists()) {
                baseDirectory = new File(System.getProperty("java.io.tmpdir") + File.separator + _username() + File.separator + "junitdata" + File.separator);
            }
        } else {
            baseDirectory = new File(testdir);
        }
        FileUtils.safeMkdirsUnchecked(baseDirectory);
        return baseDirectory;
    }

    public static File pickTestSuiteDirectory() {
        // For example, <root>/<NGARCH>/test/java/com.example.pkg. The package is one directory
        // name with dots, not nested folders. If NGARCH is unset, that segment is the string
        // "null".
        File testSuiteDir = new File(pickTestRootDirectory(),
                architecture()
                + File.separator + "test"
                + File.separator + "java"
                + File.separator + classIdentity.getPkgName());
        FileUtils.safeMkdirsUnchecked(testSuiteDir);
        return testSuiteDir;
    }

    /**
     * Pick a non existing random directory  for testing.
     */
    public static File pickNonExistingTestDirectory(File suiteRoot, String testIdentifier) {
        File testDirectory = new File(suiteRoot, testIdentifier);
        // An existing directory is never reused, since it may hold files from another run.
        if(testDirectory.exists()) {
            throw new RuntimeException("I'm so unlucky :(");
        }
        FileUtils.safeMkdirsUnchecked(testDirectory);
        return testDirectory;
    }

    protected void setUp() throws Exception
    {
    }

    protected void tearDown() throws Exception
    {
    }

    @Deprecated
    public static String pkg;
    /**
     * Static fields shared by every test in the JVM; initRootPath() sets them.
     */
    public static String testIdentifier;
    public static File suiteRoot;
    public static String suiteRootPath;
    public static File root;
    public static String rootPath;

    static public class TestIdentityResolver extends TestWatcher {
        private String test;
        private String pkg;

        @Override
        protected void starting(Description d) {
            test = d.getMethodName();
            pkg  = d.getTestClass().getPackage().getName();
        }

        public String getTestName() {
            return test;
        }

        public String getPkgName() {
            return pkg;
        }
    }

    static public class ClassIdentityResolver implements TestRule {
        private String pkg;

        public Statement apply(Statement base, Description description) {
            pkg = description.getTestClass().getPackage().getName();
            return base;
        }

        public String getPkgName() {
            return pkg;
        }
    }

    @ClassRule
    public static ClassIdentityResolver classIdentity = new ClassIdentityResolver();

    @Rule
    public TestIdentityResolver testIdentity = new TestIdentityResolver();

    /**
     * Each test method is limited to 180 seconds.
     */
    @Rule
    public Timeout methodTimeout = Timeout.seconds(180);

    /**
     * Randomly pick an available socket port
     */


    private final static List<Integer> ports = new ArrayList<Integer>();
    private final static Random rand = new Random(System.currentTimeMillis());

    private static int _pickRandomPort() {
        // The result is always in 12400..12999, which gives 600 distinct ports.
        return 12400 + rand.nextInt(600);
    }

    protected static boolean checkPort(int port) {
        ServerSocket sock = null;
        try {
            sock = new ServerSocket(port);
            // The socket is closed right after the check, so the port can be taken again before
            // the caller binds it.
            if(sock.isBound())
                return true;
            return false;
        }
        catch(IOException e) {
            return false;
        }
        finally {
            try {
                if(sock != null)
                    sock.close();
            }
            catch(IOException e) {
            }
        }
    }

    protected static int pickRandomPort() {
        // A drawn port is remembered even if checkPort fails, so it is never offered twice in this
        // JVM. After 1000 draws without success this returns 0.
        for(int retry=0; retry<1000; ++retry) {
            int newport = _pickRandomPort();
            if(!ports.contains(newport)) {
                ports.add(newport);
                if(checkPort(newport)){
                    return newport;
                }
            }
        }
        // Failed.
        return 0;
    }

    /**
     * Returns a "random" port
     * @return port
     */
    protected static int getNewPort()
    {
        return pickRandomPort();
    }

    /**
     * Are we currently running on windows.
     * @return onWindows
     */
     public static boolean onWindows(){
         return RuntimeUtils.isWindows();
    }

    /**
     * Returns architecture info, only for private usage
     * @return architecture
     */
    public static String architecture()
    {
            return System.getenv("NGARCH");
    }

    /**
     * Try to run GC a few times.
     * Useful for relying on references
     */
    public static void tryRunGC()
    {
        tryRunGC(50);
    }
    /**
     * Each round requests GC and finalization and allocates a growing block to put pressure on the
     * heap. With 50 tries it sleeps 17 times (i = 0, 3, ..., 48), about 5.5 s in all.
     */
    public static void tryRunGC(int tries)
    {
        List<byte[]> alloc = new ArrayList<byte[]>();
        int size = 100000;
        for(int i=0;i<tries;++i){
            try{
                System.gc();
            }
            catch(OutOfMemoryError e){}
            try{
                System.runFinalization();
            }
            catch(OutOfMemoryError e){}
            try{
                // Alloc size bytes
                alloc.add(new byte[size]);
                // The compound assignment truncates back to int: 100000, 130000, 169000, ...
                size*=1.3;
            }
            catch(OutOfMemoryError e){
                // On OutOfMemoryError the next block is halved, so the loop keeps going instead of
                // failing.
                size /= 2;
            }
            try{
                if(i%3==0){
                    Thread.sleep(321);
                }
            }
            catch(InterruptedException e){}
        }
        // The list is dropped so the allocated blocks can be collected.
        alloc = null; // Make sure our big alloc is not kept
    }

    /**
     * Run and check that a reference has been GCd
     * @param msg
     * @param ref
     */
    public static void assertGC(String msg, Reference<?> ref){
        // Same loop as tryRunGC, but it returns as soon as the reference is cleared. It fails
        // after 50 rounds if the reference is still set.
        List<byte[]> alloc = new ArrayList<byte[]>();
        int size = 100000;
        for(int i=0;i<50;++i){
            if(ref.get()==null) return; // OK

            try{
                System.gc();
            }
            catch(OutOfMemoryError e){}
            try{
                System.runFinalization();
            }
            catch(OutOfMemoryError e){}
            try{
                // Alloc size bytes
                alloc.add(new byte[size]);
                size*=1.3;
            }
            catch(OutOfMemoryError e){
                size /= 2;
            }
            try{
                if(i%3==0){
                    Thread.sleep(321);
                }
            }
            catch(InterruptedException e){}
        }        alloc = null; // Make sure our big alloc is not kept
        fail(msg+":\n");
    }

    private static class TestDataDir extends URLPathResolver.Handler {
        private File root;
        public TestDataDir(File root) {
            this.root = root;
        }

        public boolean isWritable() {
            return true;
        }

        public File resolvePath(String path) throws FileNotFoundException
        {
        	// The path is resolved under root without checking that it exists.
        	return new File(root, path);
        }

        public String resolveWormFSURL(String url, String parsedPath) throws FileNotFoundException
        {
        	return resolvePath(parsedPath).getAbsolutePath();
        }

        public boolean exists( String url,  String path )
        {
        	boolean exists;
        	try
        	{
        		exists = resolvePath(path).exists();
        	}
        	catch (FileNotFoundException e)
        	{
        		e.printStackTrace();
        		exists = false;
        	}
			return exists;
        }

    }
}
