package com.dalvaza.bee;

import com.dalvaza.bee.log.Log4JConfigurator;
import com.dalvaza.bee.services.Log4EService;
import com.dalvaza.log4ng.Log4NGAppender;
import com.dalvaza.ostools.FileAttributes;
import com.dalvaza.ostools.unix.Unix;
import com.dalvaza.util.EventsTracer;
import com.dalvaza.util.NGProfiler;
import com.dalvaza.util.ProcessUtils;
import com.dalvaza.util.RuntimeUtils;
import com.dalvaza.util.system.AtExit;
import com.dalvaza.xml.JAXBHelper;

import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Static class, collection of facilities to be used by beewell beehives
 */
public class Queen {

    /**
     * Exception thrown when something fatal does not allow the program to continue
     */
    public static class Error extends RuntimeException {
        private static final long serialVersionUID = 1L;
        
        public Error(String s) {
            super(s);
        }

        public Error(Throwable cause) {
            super(cause);
        }

        public Error(String s, Throwable cause) {
            super(s, cause);
        }
    }
    
    private final static Logger log = Logger.getLogger("bee");
    private static GlobalBeegistry beegistry = GlobalBeegistry.instance();
    private static volatile boolean registerHooksDone = false;
    
    /**
     * System wide uncaught exception handler
     * The handler logs the exception and chains to its parent; the fatal handler exits
     * 
     */
    protected static class UncaughtExceptionHandler implements
                    Thread.UncaughtExceptionHandler {
        /**
         * May be null, in which case only the log line is written.
         */
        protected final Thread.UncaughtExceptionHandler parent;
        
        public UncaughtExceptionHandler(Thread.UncaughtExceptionHandler parent) {
            this.parent = parent;
        }
        
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            String msg = "*** Top-level exception caught for thread '" + t.getName() + "', program will terminate";
            log.fatal(msg, e);
            if (parent != null) {
                parent.uncaughtException(t, e);
            }
        }    
    }
    
    /**
     * Uncaught exceptions will force the end of the process
     */
    protected static class FatalUncaughtExceptionHandler extends UncaughtExceptionHandler {
        public FatalUncaughtExceptionHandler(Thread.UncaughtExceptionHandler  parent) {
            super(parent);
        }
        
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // The exception is logged and handed to the parent before exiting, because exiting
            // first would cut the chain short.
            super.uncaughtException(t, e);
            exitOnFatalError();
        }
    }

    /**
     * Debugging hook used to catch System.exit calls
     */
    protected static class ExitHook extends Thread {
        /**
         * When Queen.exit is used, cleanExit prevents the message to be
         * displayed.
         */
        private static volatile boolean cleanExit = false;

        /**
         * Notify the ExitHook that the shutdown is normal Should be called on
         * every points where the program "expectingly" exits
         */
        public static void onCleanExit() {
            // The flag is volatile because it is set on the exiting thread and read on the
            // shutdown hook's thread.
            cleanExit = true;
        }

        /**
         * Scans every thread's stack for an exit frame. A System.exit frame wins at once.
         * Otherwise the last thread seen in Runtime.exit is kept, and a thread in Shutdown.exit is
         * used only if neither of the others was found. Returns null when no thread shows any of
         * the three frames.
         */
        private static Thread getCulprit(Map<Thread, StackTraceElement[]> entries) {
            Thread culprit = null;
            for (Map.Entry<Thread, StackTraceElement[]> entry : entries
                    .entrySet()) {
                StackTraceElement[] stack = entry.getValue();
                for (StackTraceElement e : stack) {
                    Thread thread = entry.getKey();
                    if (e.getClassName().equals("java.lang.System")
                            && e.getMethodName().equals("exit")) {
                        return thread;
                    } else if (e.getClassName().equals("java.lang.Runtime")
                            && e.getMethodName().equals("exit")) {
                        culprit = thread;
                    } else if (e.getClassName().equals("java.lang.Shutdown")
                            && e.getMethodName().equals("exit")) {
                        if (culprit == null)
                            culprit = thread;
                    }
                }
            }
            return culprit;
        }

        /**
         * This runs as a shutdown hook. The thread dump is printed only when no code path went
         * through Queen.exit first. AtExit.unregister runs on both clean and unclean exits.
         */
        @Override
        public void run() {
            if (!cleanExit) {
                System.err.println("Unclean shutdown detected.");
                System.err.flush();
                Map<Thread, StackTraceElement[]> entries = Thread.getAllStackTraces();

                Thread culprit = getCulprit(entries);
                if (culprit != null) {
                    System.err
                            .println("The thread which requested the exit appears to be '"
                                    + culprit.getName() + "'");
                    System.err.flush();
                }
                System.err.println("Dump of all threads stacks:");
                System.err.flush();
                Thread us = Thread.currentThread();
                for (Map.Entry<Thread, StackTraceElement[]> entry : entries
                        .entrySet()) {
                    Thread thread = entry.getKey();
                    // The hook thread is skipped because its own stack only shows the dump being
                    // made.
                    if (!thread.equals(us)) {
                        StackTraceElement[] stack = entry.getValue();
                        System.err.println(thread.getName() + " (" + thread.getId() + "):");
                        for (StackTraceElement e : stack) {
                            System.err.println("\t" + e);
                        }
                    }
                    System.err.flush();
                }
            }
            AtExit.unregister();
        }
    }

    protected static class NameToId {
        public NameToId(String name2, int id2) {
            this.name = name2;
            this.id = id2;
        }
        public String name;
        public int id;
    }

    // @formatter:off
    protected final static NameToId[] rlimits = new NameToId[] {
        new NameToId("ulimit.maxcore",1), new NameToId("ulimit.maxsize",3),

        new NameToId("ulimit.core",1), new NameToId("ulimit.cpu",2),
        new NameToId("ulimit.data",3), new NameToId("ulimit.fsize",4),
        new NameToId("ulimit.nofile",5), new NameToId("ulimit.stack",6),
        new NameToId("ulimit.as",7), new NameToId("ulimit.rss",8),
        // @formatter:on

        new NameToId("ulimit.nproc", 9),
        new NameToId("ulimit.memlock", 10), new NameToId("ulimit.locks", 11),
        new NameToId("ulimit.sigpending", 12),
        new NameToId("ulimit.msgqueue", 13), new NameToId("ulimit.nice", 14),
        new NameToId("ulimit.rtprio", 15), new NameToId("ulimit.rttime", 16) };
    protected final static NameToId[] mallopt = new NameToId[] {
            new NameToId("mmap_threshold", -3), new NameToId("mmap_max", -4),
            new NameToId("mxfast", 1), new NameToId("top_pad", -2),
            new NameToId("trim_threshold", -1) };

    /**
     * Exits the current JVM non gracefully
     */
    public static void exitOnFatalError() {
        log.fatal("Exiting process upon error");
        System.err.println("Exiting process now (Queen.java)");
        System.err.flush();
        exit(1);
    }

    /**
     * Exits the current JVM gracefully
     * 
     */
    public static void exitGracefully() {
        log.fatal("Exiting process");
        System.err.println("Exiting process now (Queen.java)");
        System.err.flush();
        exit(0);
    }

    /**
     * Raw exit, marks the shutdown as clean before exiting
     * 
     * @param exitcode process exit code
     */
    protected static void exit(int exitcode) {
        // This must stay before System.exit. The shutdown hook reads the flag on its own thread,
        // so if the order were reversed, a normal exit would be reported as unclean along with a
        // full thread dump.
        ExitHook.onCleanExit();
        System.exit(exitcode);
    }

    /**
     * Load the base beegistry (starting point to access library facilities)
     * 
     */
    public static void initBeeSystem() {
        System.setProperty("java.protocol.handler.pkgs",
                "com.dalvaza.bee.protocols");

        // Set Log4J root logger
        Logger.getRootLogger().removeAllAppenders();
        Logger.getRootLogger().addAppender(new Log4NGAppender());
        Logger.getRootLogger().setLevel(Level.DEBUG);

        // Point SSL at the trusted servers keystore
        String ts = System.getenv("NGDATADIR") + File.separator
                + "security" + File.separator +"trusted.servers.ks";
        System.setProperty("javax.net.ssl.trustStore", ts);
        System.setProperty("javax.net.ssl.trustStorePassword", "TRUSTSTORE_PASSWORD");
        
        // Disable the ehcache update check
        System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");

        // On AIX, use the Apache JAXP implementations
        if (RuntimeUtils.isAIX()) {
            System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
                    "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
            System.setProperty("javax.xml.parsers.SAXParserFactory",
                    "org.apache.xerces.jaxp.SAXParserFactoryImpl");
            System.setProperty("javax.xml.transform.TransformerFactory",
                    "org.apache.xalan.processor.TransformerFactoryImpl");
        }
        
        if (RuntimeUtils.isLinux()) {
            // Tuning
            try {
                // Both loops sit inside one try. A value that doesn't parse as a number, or a
                // native call that fails, stops every tuning after it and is only logged as a
                // warning.
                for (NameToId n : mallopt) {
                    String v;
                    if ((v = System.getProperty(n.name)) != null) {
                        int p = Integer.parseInt(v);
                        Unix.mallopt(n.id, p);
                        log.warn("Set mallopt " + n.name + "=" + Integer.toString(p));
                    }
                }

                // Keys are applied in array order, and several of them share an id. For example,
                // "ulimit.maxcore" and "ulimit.core" are both 1, so when both are set, the later
                // "ulimit.core" value is the one left in force. Each limit gets the same value for
                // the soft and the hard bound.
                for (NameToId n : rlimits) {
                    String v;
                    if ((v = System.getProperty(n.name)) != null) {
                        long p = Long.parseLong(v);
                        long[] limits = { p, p };
                        Unix.setRLimit(n.id, limits);
                        log.warn("Set " + n.name + "=" + Long.toString(p));
                    }
                }
            } catch (Exception e) {
                log.warn("Failed to set process tunings: " + e);
            }
        }
        
        // disable ng profiler by default; it must be activated only explicitly
        NGProfiler.disable();
        
        globalEnvToBeegistry();
    }

    /**
         * Copy some environment variables to the global beegistry
         * 
         */
    public static void globalEnvToBeegistry() {
        String v;
        if ((v = System.getenv("USER")) != null) {
            setKey("USER.login", v);
        }
        if ((v = System.getenv("NGDATADIR")) != null) {
            setKey("dataDir", v);
        }
        if ((v = System.getenv("NGRUNDIR")) != null) {
            setKey("runDir", v);
        }
        if ((v = System.getenv("NGCONFIGDIR")) != null) {
            setKey("configDir", v);
        }

        if ((v = System.getenv("NGINSTALLDIR")) != null) {
            setKey("installDir", v);
        }
        if ((v = System.getenv("NGAPOLLOLIBPATH")) != null) {
            setKey("apollo.libpath", v);
        }
        if ((v = System.getenv("NGAPOLLOCLASSPATH")) != null) {
            setKey("apollo.classpath", v);
        }
        if ((v = System.getenv("NGAPOLLORESOURCEPATH")) != null) {
            setKey("apollo.resourcepath", v);
        }
        if ((v = System.getenv("NGAPOLLOJAVALIBPATH")) != null) {
            setKey("apollo.javalibpath", v);
        }
        if ((v = System.getenv("NGBINDTARGET")) != null) {
            setKey("bindTarget", v);
        } else {
            setKey("bindTarget", "all");
        }
        if ((v = System.getenv("NGHOSTNAME")) != null) {
            setKey("hostname", v);
        } else {
            setKey("hostname", null);
        }
        if ((v = System.getenv("NGINSTALLNAME")) != null) {
            setKey("installName", v);
        } else {
            setKey("installName", "default");
        }
        
        // Register the log4e service
        setKey("log4e", new Log4EService());
    }

    public static void loadConfiguration(String url, String rootKey, String hack)
            throws Exception {
        // "cloudview" as the third argument is rejected before the beegistry is touched.
        if ("cloudview".equals(hack))
            throw new Error("Do not use 'cloudview' as third argument anymore");
        beegistry.loadConfiguration(url, rootKey, hack);
    }

    /**
     * Get hostname from java, with more details (ip, user)
     * 
         * @return string describing the hostname of the current process
     */
    protected static String getInfoHostname() {
        String host = com.dalvaza.util.system.Process.getHostname();
        if (host != null) {
            try {
                InetAddress addr = InetAddress.getByName(host);
                host += " (" + addr.toString() + ")";
            } catch (UnknownHostException e) {
                host += " (unresolvable)";
            }
        } else {
            host = "unknown";
        }
        String user = com.dalvaza.util.system.Process.getUsername();
        if (user != null) {
            host += " as user " + user;
        } else {
            host += " as unknown user";
        }
        return host;
    }

    /**
     * User current working directory
     * 
     * @return working directory
     */
    public static String getCwd() {
        String cwd = System.getProperty("user.dir");
        // An unset user.dir gives the empty string, not null.
        return (cwd != null) ? cwd : "";
    }

    /**
     * Get version from installed files
     * 
     * @return version string
     */
    public static String getInfoVersion() {
        String inst = System.getenv("NGINSTALLDIR");
        if (inst == null || inst.length() == 0) {
            return "unknown";
        }
        File f = new File(inst + File.separator + "productversion.txt");
        if (f.exists()) {
            try {
                // The whole file is read at once. A single read may return fewer bytes than asked
                // for, so the loop continues until the buffer is full. If the file shrinks in the
                // meantime, EOFException ends in "unknown". An empty file gives a zero-length
                // buffer, the loop ends after one read, and the result is the empty string.
                int len = (int) f.length();
                FileInputStream is = new FileInputStream(f);
                try {
                    byte[] bytes = new byte[len];
                    int n = 0;
                    do {
                        int sz = is.read(bytes, 0 + n, bytes.length - n);
                        if (sz < 0) {
                            throw new EOFException();
                        }
                        n += sz;
                    } while (n < bytes.length);
                    String s = new String(bytes, "utf-8");
                    // Pattern.quote is used because split takes a regex. The text after the last
                    // '=' is returned with any trailing newline. For example, "version=1.2\n"
                    // gives "1.2\n". Content without '=' is returned whole.
                    String[] splited = s.split(Pattern.quote("="));
                    return splited[splited.length - 1];
                } finally {
                    is.close();
                }
            } catch (IOException e0) {
            }
        }
        return "unknown";
    }

    // XXX Quote properly, escape as needed
    protected static String getQuoted(String s) {
        // The string is quoted only when it contains a double quote, a space or a single quote.
        // Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
        // again. For example, a "b" becomes "a \"b\"".
        if (s.indexOf('"') == -1 && s.indexOf(' ') == -1 && s.indexOf('\'') == -1)
            return s;
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Get the command line
     * 
     * @return string describing the command line
     */
    protected static String getCommandlineInfos(String[] args) {
        StringBuilder sb = new StringBuilder();
            // The literal "java" stands in for the launcher. Only the program arguments are
            // listed, not the JVM options.
            sb.append("java");
        for (String a : args) {
            sb.append(' ');
            sb.append(getQuoted(a));
        }
        return sb.toString();
    }

    /**
     * Register internal system-wide hooks, note that it's desirable that beehive
     * implementors call this before main if possible
     */
    public static synchronized void registerHooks() {
        // The flag and the synchronized method make this idempotent. A second call would wrap the
        // default handler in another layer, which logs each exception twice, and would register a
        // second ExitHook.
        if (!registerHooksDone) {
            registerHooksDone = true;
            // The previous default handler becomes the parent, so any handler installed earlier
            // still runs after the fatal log line.
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
            Runtime.getRuntime().addShutdownHook(new ExitHook());
            AtExit.register();
        }
    }
    
    /**
     * Set the default Thread.UncaughtExceptionHandler to a fatal one
     * @see {@link FatalUncaughtExceptionHandler}
     */
    public static void setDefaultUncaughtExceptionHandlerAsFatal() {
        // The previous default handler is dropped, not chained. This includes the one installed by
        // registerHooks. Uncaught exceptions are logged once, and then the process exits with code
        // 1.
        Thread.setDefaultUncaughtExceptionHandler(new FatalUncaughtExceptionHandler(null));
    }
    
    public static void setUncaughtExceptionHandler(boolean fatal, boolean keepParent) {
        // With keepParent, the thread's current handler is wrapped. When no handler was set on the
        // thread, Java returns its ThreadGroup, which defers to the default handler.
        Thread.currentThread().setUncaughtExceptionHandler(
                fatal? (
                            new FatalUncaughtExceptionHandler(keepParent? Thread.currentThread().getUncaughtExceptionHandler() : null)
                       )
                    : (
                            new UncaughtExceptionHandler(keepParent? Thread.currentThread().getUncaughtExceptionHandler() : null)
                      )
        );
    }
    
    public static void main(String[] args) {
        setProcessState("starting");
        initBeeSystem();
        int parsedPpid = -1;
        ArrayList<String> urls = new ArrayList<String>();
        String preStartHookProcess = System.getProperty("com.dalvaza.bee.Queen.preStartHookProcess");

        // "--key" consumes two values, and the other options consume one. A command line
        // "--preStartHookProcess" replaces the system property, and a later occurrence replaces an
        // earlier one. Any other argument stops the process with exit code 1.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--configuration")) {
                urls.add(args[i + 1]);
                i++;
            } else if (args[i].equals("--ppid")) {
                String x = args[i + 1];
                parsedPpid = Integer.parseInt(x);
                i++;
            } else if (args[i].equals("--key")) {
                String p = args[i + 1];
                String v = args[i + 2];
                setKey(p, v);
                i = i + 2;
            } else if (args[i].equals("--preStartHookProcess")) {
                if (preStartHookProcess != null) {
                    log.warn("Only one preStartHookProcess can be defined, ignoring system property and previous arguments.");
                }
                preStartHookProcess = args[i + 1];
                i++;
            } else {
                System.err.println("Unrecognized option : " + args[i]);
                exitOnFatalError();
            }
        }
        // This copy is final because the watchdog's anonymous class can only capture a final
        // local.
        final int ppid = parsedPpid;
        // Hooks are registered only after initBeeSystem has replaced the root appenders, so the
        // handler's fatal log goes through the new appender.
        registerHooks();

        Log4JConfigurator.configure();
        
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();


        Log4JConfigurator conf = new Log4JConfigurator();
        conf.setRefBeegistry(GlobalBeegistry.instance());
        conf.startListening("log4e");

        // Inform user that this process has been killed due to improper start
        try {
            File flagfile = new File(getKey("runDir") + "/" + getKey("processName") + "/startnotquickenough");
            if (flagfile.exists()) {
                log.warn("Process failed to start quick enough in previous launch and has been killed by hostagent, consider changing startTimeout in DeploymentInternal.xml if occurs regularly (default is 5mn)");
                flagfile.delete();
            }
        } catch (Exception e) {
        }
        try {
            File flagfile = new File(getKey("runDir") + "/" + getKey("processName") + "/stopnotquickenough");
            if (flagfile.exists()) {
                log.warn("Process failed to stop quick enough and has been killed by hostagent, consider changing stopTimeout in DeploymentInternal.xml if occurs regularly (default is 5mn)");
                flagfile.delete();
            }
        } catch (Exception e) {
        }
        try {
            File flagfile = new File(getKey("runDir") + "/" + getKey("processName") + "/notresponding");
            if (flagfile.exists()) {
                log.warn("Process was not responding and has been killed by hostagent, consider changing pingTimeout in DeploymentInternal.xml if occurs regularly (default is 5mn)");
                flagfile.delete();
            }
        } catch (Exception e) {
        }

        // Log bunch of useful informations
        log.info("Process " + com.dalvaza.util.system.Process.getPid()
                + (com.dalvaza.util.system.Process.is32Bit() ? " (32-bit)" : "")
                + " starting on " + getInfoHostname()
                + " with version " + getQuoted(getInfoVersion())
                + " [args: " + getCommandlineInfos(args)
                + " ; directory: " + getQuoted(getCwd())
                + " ; architecture: " + getQuoted(com.dalvaza.util.system.Process.getArchitecture())
                + " ; kernel: " + getQuoted(com.dalvaza.util.system.Process.getKernelVersionString())
                + "]");

        if (ppid != -1) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    log.trace("watching parent");
                    // The parent is polled every 3000 ms, and interrupts are ignored. The thread
                    // is a daemon so it never keeps the JVM alive. exit(-1) marks the shutdown as
                    // clean, so no thread dump follows.
                    int pingTime = 3000;

                    while (true) {
                        try {
                            Thread.sleep(pingTime);
                        } catch (InterruptedException e) {
                        }
                        if (!com.dalvaza.ostools.Process.isAlivePid(ppid))
                            break;
                    }
                    log.error("Parent pid #" + ppid + " died, exiting");
                    exit(-1);
                }
            }, "parent pid " + ppid + " watchdog");
            t.setDaemon(true);
            t.start();
            log.trace("Started parent watcher for pid " + ppid);
        }
        if (RuntimeUtils.isDalvazaInternalNetwork()) {
            // check NGDATADIR and NGRUNDIR are not /udir, /ng or /ng/src, to be sure we are not using bad files
            ensureWeAreNotRunningOnNFS();
        }

        // First level config
        for (String url : urls) {
            // Configurations load in command-line order, and any failure ends the process. This
            // runs before "mainjava" is read, so that key must come from one of these files or
            // from "--key".
            try {
                log.info("Loading root config file: " + url);
                beegistry.loadConfiguration(url, "", null);
            } catch (Exception e) {
                log.fatal("Error while loading configuration : "
                        + e.toString(), e);
                exitOnFatalError();
            }
        }

        if(preStartHookProcess != null) {
            log.info("Execute preStartHookProcess:" + preStartHookProcess);
            try {
                int ret = ProcessUtils.execAndLog(new String[] { preStartHookProcess });
                // A nonzero exit code from the hook is only logged. The process stops only when
                // the hook cannot be run at all.
                if(0 != ret) {
                    log.info("failed to execute preStartHookProcess (errorCode:" + ret + ")");
                } else {
                    log.info("preStartHookProcess executed successfully");
                }
            } catch (Exception e) {
                log.fatal("Failed to execute preStartHookProcess", e);
                exitOnFatalError();
            }

        }

        // Fetch main
        Object main = getKey("mainjava", null);
        // exitOnFatalError does not return, so the cast below is reached only with a Startable.
        if (main == null) {
            log.fatal("Main key not found");
            exitOnFatalError();
        } else if(!(main instanceof Startable)) {
            log.fatal("Main key is not startable: " + main.getClass());
            exitOnFatalError();
        }
        log.info("Configuration loaded, starting runtime");
        
        // Start it
        Startable smain = (Startable) main;
        // Throwable is caught so that Errors raised during start also stop the process, instead of
        // leaving it half-started.
        try {
            smain.start();
        } catch (Throwable t) {
            log.error("Start sequence failed, aborting", t);
            exitOnFatalError();
        }
        
        // Cleaning useless .hprof files
        try {
            // If the directory does not exist, listFiles returns null and the sort throws. That
            // exception lands in the catch below as a warning.
            File hdir = new File(getKey("runDir") + "/"
                    + getKey("processName"));
            File[] hprof = hdir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    if (f.isFile()
                            && ((f.getName().endsWith(".hprof")) || (f.getName().endsWith(".phd")))) {
                        return true;
                    }
                    return false;
                }
            });
            // The sort is ascending by modification time, which leaves the two newest dumps at the
            // end of the array. The difference is truncated to whole seconds, so files modified
            // within the same second compare equal and keep their listing order.
            Arrays.sort(hprof, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    return (int) ((f1.lastModified() - f2.lastModified()) / 1000);
                }
            });
            // We want to keep 2 dumps if they exist.
            if (hprof.length > 2) {
                for (int i = 0; i < hprof.length - 2; i++) {
                    hprof[i].delete();
                    log.info("Old hprof file deleted: " + hprof[i].getName());
                }
            }
        } catch (Exception e) {
            log.warn("Exception while cleaning hprof files", e);
        }
        
        setProcessState("started");
        log.info("Runtime is started");
    }

    public static void stopRuntime() {
        // The state is set before the thread starts, so getProcessState reports "stopping" for the
        // whole stop sequence.
        setProcessState("stopping");
        // A separate non-daemon thread lets the caller return while the JVM still stays up until
        // stop completes. exitGracefully runs even when stop throws, so the process always ends
        // with code 0.
        Thread stop = new Thread() {
            public void run() {
                // Log debugging information before stopping
                JAXBHelper.debug();
                EventsTracer.logEvents();
                try {
                    Startable main = (Startable) getKey("mainjava");
                    main.stop();
                } catch (Exception e) {
                    log.error("Fatal error while stopping, forcing death", e);
                }
                log.info("Runtime stopped");
                exitGracefully();
            }
        };
        stop.setDaemon(false);
        stop.setName("shutdown-" + stop.getId());
        stop.start();
    }

    public static String getProductName() {
        String productName = System.getenv("NGPRODUCTNAME");
        return  productName;
    }

    public static String getProcessName() {
        return (String) getKey("processName", "java");
    }

    public static String getHostName() {
        try {
            return (String) getKey("hostname");
        } catch (KeyNotFoundException e2) {
            try {
                return InetAddress.getLocalHost().getCanonicalHostName();
            } catch (UnknownHostException e) {
                return "localhost";
            }
        }
    }

    /**
     * Current state of the process (e.g. running, starting, stopping, etc)
     */
    static String processState;

    /**
     * Current state of the process (e.g. running, starting, stopping, etc)
     * 
     * @return current state of the process.
     */
    public synchronized static String getProcessState() {
        // processState is set to null at class load and then on main to "starting", then 
        // "started" and finally "stopping" by stopRuntime method.
        return processState;
    }

    /**
     * Sets the current process state to the specified value.
     * @param newState state to be set.
     */
    private synchronized static void setProcessState(final String newState) {
        // This and getProcessState are synchronized on the class, so a reader on any thread sees
        // the latest state.
        processState = newState;
    }

    public static String getInstallName() {
        // Because globalEnvToBeegistry always writes installName, "cvdefault" applies only if that
        // method has not run.
        return (String) getKey("installName", "cvdefault");
    }

    /**
      * Commit a key change to the beegistry
     * @param key Key path
     * @param value Key value
     */
    public static void setKey(String key, Object value) {
        BeegistryChange change = new BeegistryChange();
        change.addEntry(key, value);
        beegistry.applyChanges(change);
    }

    /**
     * Delete a key and all of its content
     * 
     * @param key Key to delete
     */
    public static void delKey(String key) {
        BeegistryChange change = new BeegistryChange();
        change.addDelete(key);
        beegistry.applyChanges(change);
    }

    /**
     * Get beegistry value
     * 
     * @param key Key to retrieve
     * @return Key value
     * @throws KeyNotFoundException Specified key doesnt exists
     * @deprecated use getKey instead
     */
    @Deprecated
    public static Object get(String key) throws KeyNotFoundException {
        return getKey(key);
    }

    /**
     * Get beegistry value
     * 
     * @param key Key to retrieve
     * @return Key value
     * @throws KeyNotFoundException Specified key doesnt exists
     */
    public static Object getKey(String key) throws KeyNotFoundException {
        return beegistry.get(key);
    }

    /**
     * Get beegistry value
     * 
     * @param name Key to retrieve
     * @param defaultValue Default value to apply if the key does not exists
     * @return Key value or default value if key does not exists
     */
    public static Object getKey(String name, Object defaultValue) {
        return beegistry.get(name, defaultValue);
    }

    /**
     * Get beegistry value. Runtime exception if not found
     * 
     * @param key Key to retrieve
     * @return Key value
     */
    public static Object getMandatoryKey(String key) {
        try {
            return beegistry.get(key);
        } catch (KeyNotFoundException e) {
            // The checked KeyNotFoundException becomes an unchecked Error, so callers need no
            // throws clause.
            throw new Error("Missing mandatory Beegistry key: " + key);
        }
    }

    /**
     * Get beegistry string value
     * 
     * @param key Key to retrieve
     * @return Key value
     * @throws KeyNotFoundException Specified key doesnt exists
     */
    public static String getStringKey(String key) throws KeyNotFoundException {
        return (String) beegistry.get(key);
    }

    /**
     * Get beegistry string value
     * 
     * @param name Key to retrieve
     * @param defaultValue Default value to apply if the key does not exists
     * @return Key value
     */
    public static String getStringKey(String name, String defaultValue) {
        return (String) beegistry.get(name, defaultValue);
    }

    /**
     * Get beegistry string value. Runtime exception if not found
     * 
     * @param key Key to retrieve
     * @return Key value
     */
    public static String getMandatoryStringKey(String key) {
        try {
            return (String) beegistry.get(key);
        } catch (KeyNotFoundException e) {
            throw new Error("Missing mandatory Beegistry key: " + key);
        }
    }

    /**
     * Get beegistry boolean value
     * 
     * @param key Key to retrieve
     * @return Key value
     * @throws KeyNotFoundException Specified key doesnt exists
     */
    public static boolean getBooleanKey(String key) throws KeyNotFoundException {
        // Only the exact string "true" is true. "TRUE" or "yes" read as false. The stored value
        // must be a String, or the cast fails.
        return getStringKey(key).equals("true");
    }

    /**
     * Get beegistry boolean value
     * 
     * @param key Key to retrieve
     * @param defaultValue Default value to apply if the key does not exists
     * @return Key value or default value if the key does not exists
     */
    public static boolean getBooleanKey(String key, boolean defaultValue) {
        // The default is converted to "true" or "false", so it follows the same exact-match rule
        // as a stored value.
        return "true".equals(getStringKey(key, defaultValue ? "true" : "false"));
    }

    /**
     * Get beegistry string bool value. Runtime exception if not found
     * 
     * @param key Key to retrieve
     * @return Key value
     */
    public static boolean getMandatoryBooleanKey(String key) {
        return getMandatoryStringKey(key).equals("true");
    }

    /**
     * Get beegistry integer value, null if the key does not exists
     * 
     * @param key Key to retrieve
     * @return Key value
     */
    public static Integer getIntegerKey(String key) {
        Object obj = getKey(key, null);
        if (obj == null)
            return null;
        // The value must be a String holding a decimal int. Other types fail the cast, and text
        // that isn't a number throws NumberFormatException instead of falling back to a default.
        Integer integer = Integer.parseInt((String) obj);
        return integer;
    }

    /**
     * Get beegistry int value
     * 
     * @param key Key to retrieve
     * @param defaultValue Default value to apply if the key does not exists
     * @return Key value or default value if the key does not exists
     */
    public static int getIntegerKey(String key, int defaultValue) {
        Object obj = getKey(key, null);
        if (obj == null)
            return defaultValue;
        // The default is used only when the key is absent or null. A value that doesn't parse
        // still throws.
        Integer integer = Integer.parseInt((String) obj);
        return integer;
    }

    /**
     * Get beegistry string int value. Runtime exception if not found
     * 
     * @param key Key to retrieve
     * @return Key value
     */
    public static int getMandatoryIntKey(String key) {
        return Integer.parseInt(getMandatoryStringKey(key));
    }

    /**
     * Get beegistry Long value, null if the key does not exists
     * 
     * @param key Key to retrieve
     * @return Key value
     */
    public static Long getLongKey(String key) {
        Object obj = getKey(key, null);
        if (obj == null)
            return null;
        Long integer = Long.parseLong((String) obj);
        return integer;
    }

    /**
     * Get beegistry long value
     * 
     * @param key Key to retrieve
     * @param defaultValue Default value to apply if the key does not exists
     * @return Key value or default value if the key does not exists
     */
    public static long getLongKey(String key, long defaultValue) {
        Object obj = getKey(key, null);
        if (obj == null)
            return defaultValue;
        // The default is used only when the key is absent or null. A value that doesn't parse
        // still throws.
        Long integer = Long.parseLong((String) obj);
        return integer;
    }

    /**
     * Get beegistry string long value. Runtime exception if not found
     * 
     * @param key Key to retrieve
     * @return Key value
     */
    public static long getMandatoryLongKey(String key) {
        return Long.parseLong(getMandatoryStringKey(key));
    }

    /**
     * A key name that depends on the current context class loader
     * 
     * Is used to find e.g. a crypting service for the current brick.
     * 
     * @return the CV service key name appropriate for the current context
     */
    public static String getContextClassLoaderSpecificKey() {
        // Returns null for a class loader that was never registered through
        // setClassLoaderSpecificKey.
        return classLoaderKeys.get(Thread.currentThread().getContextClassLoader());
    }

    public static List<String> listKeys(String key, boolean recursive, boolean localKeyNames) {
        return beegistry.listKeys(key, recursive, localKeyNames);
    }

    /**
     * Lists the values stored under <code>key</code>.
     * 
     * @param <T> type of the values
     * @param key the parent key
     * @param recursive whether to descend into sub keys
     * @return the values under <code>key</code>
     */
    @Deprecated
    public static <T> List<T> listValues(String key, boolean recursive) {
        return beegistry.listValues(key, recursive);
    }

    public static <T> List<T> listValues(String key, boolean recursive, Class<? extends T> ofType) {
        return beegistry.listValues(key, recursive, ofType);
    }

    @Deprecated
    public static <T> List<IBeegistry.Entry<T>> listKeyValues(String key, boolean recursive, boolean localKeyNames) {
        return beegistry.listKeyValues(key, recursive, localKeyNames);
    }

    @Deprecated
    public static <T> List<IBeegistry.Entry<T>> listKV(String key, boolean recursive, boolean localKeyNames) {
        return listKeyValues(key, recursive, localKeyNames);
    }
    
    public static <T> List<IBeegistry.Entry<T>> listKeyValues(String key, boolean recursive, boolean localKeyNames, final Class<? extends T> ofType) {
        return beegistry.listKeyValues(key, recursive, localKeyNames, ofType);
    }

    public static void setClassLoaderSpecificKey(ClassLoader classLoader, String key) {
        classLoaderKeys.put(classLoader, key);
    }

    private static HashMap<Object, String> classLoaderKeys = new HashMap<Object, String>();

    /**
     * Paths are compared by device id, not by name. NGDATADIR or NGRUNDIR on the same filesystem
     * as any listed directory is refused. Listed directories that cannot be stat'ed are ignored,
     * and if none of them exist, nothing is checked.
     */
    protected static void ensureWeAreNotRunningOnNFS() {
        // Refuse to run on forbidden volume
        String[] pathes = { System.getenv("NGDATADIR"), System.getenv("NGRUNDIR") };
        String[] forbiddenPathes = { "/ng", "/ng/src", "/udir" };        
        if (!RuntimeUtils.isWindows() && RuntimeUtils.isDalvazaInternalNetwork()) {
            Set<Long> forbidden = new HashSet<Long>();
            for(String path : forbiddenPathes) {
                try {
                    long[] ids = FileAttributes.getFileDeviceAndInode(path);
                    long device = ids[0];
                    log.debug("path " + path + " (device " + device + ") is forbidden");
                    forbidden.add(device);
                } catch (IOException e) {
                    // directory does not exist, ignore
                    log.trace("development directory '" + path + "' not there", e);
                }
            }
            if (!forbidden.isEmpty()) {
                for(String path : pathes) {
                    try {
                        // Unset environment variables are skipped, not refused.
                        if(path != null) {
                            long[] ids = FileAttributes.getFileDeviceAndInode(path);
                            long device = ids[0];
                            log.debug("checking if path " + path + " (device " + device + ") is forbidden");
                            if(forbidden.contains(device)) {
                                // This Error is not an IOException, so it passes the catch below
                                // and ends startup.
                                throw new Error("Fatal error, path " + path + " (device " + device + ") is forbidden for NGDATADIR or NGRUNDIR");
                            }
                        }
                    } catch (IOException e) {
                        // directory does not exist, ignore
                        log.debug("could not stat directory '" + path + "'", e);
                    }
                }
            }            
        }        
    }
}
