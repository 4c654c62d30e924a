/*
 * Serves runtime diagnostic and control commands over HTTP, chosen by the request path that
 * service reads. Each command has its own handler: heap dumps, thread stacks as XML or grouped
 * plain text, deadlock reports, native-allocation dumps and diffs, native stacks, a bulk download
 * and forced garbage collection. A handler returns true once it has written the whole response;
 * otherwise service writes a small BeeState XML document itself. /StopRuntime writes that document
 * and closes the stream, then runs every handler in the shared static stopRunners set, then calls
 * Queen.stopRuntime. One static MemoryDiff is shared by all requests under the class lock.
 */
package com.dalvaza.bee;

import com.dalvaza.util.LazyHashMap;
import com.dalvaza.util.StringUtils;
import com.dalvaza.util.memwatch.MemoryWatchdog;
import com.dalvaza.util.system.Memory;
import com.dalvaza.util.system.MemoryDiff;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

/** Some runtime controls, just like the ones offered in Exa runtimes */
@XmlRootElement
public class JavaRuntimeServlet implements Servlet {
    /**
     * Runnables that callStopHandlers runs; because it is a HashSet, registering an equal runnable
     * twice stores it once, and the call order is unspecified. Every access synchronizes on this
     * set.
     */
    private final static Set<Runnable> stopRunners = new HashSet<Runnable>();

    /** Register a runnable to be executed on stopRuntime servlet instruction  */
    public static void registerStopHandler(Runnable runner) {
        // Locks the same monitor that callStopHandlers holds while it iterates, so a registration
        // from another thread waits until all handlers have finished.
        synchronized (stopRunners) {
            stopRunners.add(runner);
        }
    }

    /**
     * Returns true only if the runnable was registered, using the set's equals and hashCode.
     */
    public static boolean unRegisterStopHandler(Runnable runner) {
        synchronized (stopRunners) {
            return stopRunners.remove(runner);
        }
    }

    /**
     * Runs each registered handler on the calling thread while holding the set's lock for the
     * whole pass, so the set cannot change mid-run from another thread.
     */
    private static void callStopHandlers() {
        synchronized (stopRunners) {
            log.debug("Found "+stopRunners.size()+" /StopRuntime handlers to be called");
            for (Runnable runnable : stopRunners) {
                // Only RuntimeException is caught, so one failing handler is logged and the rest
                // still run; an Error escapes and stops the remaining handlers.
                try {
                    log.debug("Calling "+runnable.getClass().getName()+".run()");
                    runnable.run();
                } catch (RuntimeException re) {
                    log.error("Error while executing stop handler "+runnable.getClass().getName(), re);
                }
            }
            log.debug("Finished calling /StopRuntime handlers");
        }
    }


    /**
     * Holds no resources, so there is nothing to release.
     */
    public void destroy() {
    }

    /**
     * init does not keep the config it is given, so there is nothing to return here.
     */
    public ServletConfig getServletConfig() {
        return null;
    }

    public String getServletInfo() {
        return "Java runtime control";
    }


    /**
     * Needs no configuration; the config argument is ignored.
     */
    public void init(ServletConfig arg0) throws ServletException {
    }

    /**
     * Copies one byte at a time through buffered wrappers until end of stream, then flushes. The
     * finally block closes both wrappers, which also closes the underlying streams, including the
     * servlet output stream passed in by dumpHeap.
     */
    protected void copyStream(InputStream ins, OutputStream outs) throws IOException {
        BufferedInputStream in = new BufferedInputStream(ins);
        BufferedOutputStream out = new BufferedOutputStream(outs);
        try {
            int c;
            while ((c = in.read()) != -1) {
                out.write(c);
            }
            out.flush();
        } finally {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        }
    }


    /**
     * Replaces the ampersand first so that the ampersands in entities added by later replacements
     * are not escaped again. For example, a<b&c becomes a&lt;b&amp;c.
     */
    private static String xmlescape(String s) {
        return
        s.replace("&", "&amp;").
        replace(">", "&gt;").
        replace("<", "&lt;").
        replace("\"", "&quot;").
        replace("'", "&apos;");
    }

    /**
     * Has two modes. With a filename parameter it writes the dump to that path on the server and
     * returns false, so service replies with the BeeState document. With no parameter it dumps to
     * a temporary file, streams that file as the response and returns true.
     */
    protected boolean dumpHeap(ServletRequest req, ServletResponse response) throws ServletException {
        try {
            String filename = req.getParameter("filename");
            if (filename != null) {
                File dest = new File(filename);
                // An existing file at that path is refused instead of overwritten, and the request
                // fails with a ServletException.
                if (dest.exists()) {
                    throw new ServletException("Destination file exists: "+ filename);
                } else {
                    MemoryWatchdog.dumpHeap(filename);
                    return false;
                }
            } else {
                String prefix = "com.dalvaza.bee.JavaRuntimeServlet.";
                // The temp file is created only to get a unique path. It is deleted straight away
                // because the path must be free for the dump, just as the explicit-filename branch
                // requires.
                File dest = File.createTempFile(prefix, ".dmp.hprof");
                filename = dest.getAbsolutePath();
                if (!dest.delete()) {
                    throw new IOException("can not locate " + filename);
                }
                MemoryWatchdog.dumpHeap(filename);
                // Treats a missing file after the dump as a failure, so an empty response is never
                // sent as a successful dump.
                if (!dest.exists()) {
                    throw new IOException("can not dump file " + filename);
                }
                try {
                    String mime = "application/x-java-hprof-heap-dump-file";
                    HttpServletResponse res = (HttpServletResponse) response;
                    res.setContentType(mime);
                    res.setStatus(HttpServletResponse.SC_OK);
                    // The length comes from the file on disk, so the client knows the exact size
                    // of the download in advance.
                    res.setContentLengthLong(dest.length());
                    ServletOutputStream servletOutputStream = res.getOutputStream();
                    FileInputStream input = new FileInputStream(dest);
                    // copyStream closes the servlet output stream, so the flush below runs on a
                    // stream that is already closed.
                    copyStream(input, servletOutputStream);
                    servletOutputStream.flush();
                    input.close();
                    return true;
                } finally {
                    // Runs whether streaming succeeds or fails, so temporary dump files do not
                    // build up on disk.
                    dest.delete();
                }
            }
        } catch (Exception e) {
            throw new ServletException("Heap dump error", e);
        }
    }

    /**
     * Writes one thread element per live thread from a single getAllStackTraces snapshot. Each
     * element holds the thread's attributes and, for a non-empty stack, two copies of it: a
     * printStack block in text form and a stack block with one trace element per frame.
     */
    protected boolean dumpStackTraces(ServletRequest req, ServletResponse response) throws ServletException {
        try {
            Map<Thread,StackTraceElement[]> stacks = Thread.getAllStackTraces();
            String mime = "text/xml";
            HttpServletResponse res = (HttpServletResponse) response;
            res.setContentType(mime);
            res.setStatus(HttpServletResponse.SC_OK);
            ServletOutputStream servletOutputStream = res.getOutputStream();
            servletOutputStream.println("<threads>");
            for (Map.Entry<Thread,StackTraceElement[]> entry : stacks.entrySet()) {
                Thread thread = entry.getKey();
                String threadName = thread.getName();
                ClassLoader threadClassLoader = thread.getContextClassLoader();
                // Only the class name of the context class loader is reported, because the loader
                // itself has no stable printable name.
                String threadClassLoaderName = threadClassLoader != null ? threadClassLoader.getClass().getName() : null;
                ThreadGroup threadGroup = thread.getThreadGroup();
                String threadGroupName = threadGroup != null ? threadGroup.getName() : null;
                // Every free-text value goes through xmlescape. The enum state, numbers and
                // booleans can hold no markup, so they are written as they are.
                servletOutputStream.println("\t<thread id=\"" + Long.toString(thread.getId()) + "\""
                        + (threadName != null ? " name=\"" + xmlescape(threadName) + "\"" : "")
                        + (threadGroupName != null ? " group=\"" + xmlescape(threadGroupName) + "\"" : "")
                        + " state=\"" + thread.getState().toString() + "\""
                        + " priority=\"" + Integer.toString(thread.getPriority()) + "\""
                        + " daemon=\"" + (thread.isDaemon() ? "true" : "false") + "\""
                        + " alive=\"" + (thread.isAlive() ? "true" : "false") + "\""
                        + " interrupted=\"" + (thread.isInterrupted() ? "true" : "false") + "\""
                        + (threadClassLoaderName != null ? " classLoader=\"" + xmlescape(threadClassLoaderName) + "\"" : "")
                        + ">");
                StackTraceElement[] stack = entry.getValue();
                // A thread with an empty stack array gets an empty thread element with no stack
                // children.
                if (stack.length > 0) {
                    servletOutputStream.println("\t\t<printStack>");
                    // The human-readable block repeats the layout of a normal Java stack dump: the
                    // thread's toString followed by one indented frame per line.
                    servletOutputStream.println(xmlescape(thread.toString()) + ":");
                    for (int i = 0; i < stack.length; i++) {
                        StackTraceElement trace = stack[i];
                        if (trace != null) {
                            servletOutputStream.println("\t" + xmlescape(trace.toString()));
                        }
                    }
                    servletOutputStream.println("\t\t</printStack>");
                    servletOutputStream.println("\t\t<stack>");
                    for (int i = 0; i < stack.length; i++) {
                        StackTraceElement trace = stack[i];
                        if (trace != null) {
                            String clazz = trace.getClassName();
                            String file = trace.getFileName();
                            String method = trace.getMethodName();
                            // The line attribute is written only when a file name is known,
                            // because a frame without a file name has no usable line number.
                            // Native frames are marked with native="true".
                            servletOutputStream.println("\t\t\t<trace"
                                                        + (clazz != null ? " class=\"" + xmlescape(clazz) + "\"" : "")
                                                        + (file != null ? " file=\"" + xmlescape(file) + "\""
                                                           + " line=\"" + Integer.toString(trace.getLineNumber()) + "\"" : "")
                                                        + (method != null ? " method=\"" + xmlescape(method) + "\"" : "")
                                                        + (trace.isNativeMethod() ? " native=\"true\"" : "")
                                                        + " />");
                        }
                    }
                    servletOutputStream.println("\t\t</stack>");
                }
                servletOutputStream.println("\t</thread>");
            }
            servletOutputStream.println("</threads>");
            servletOutputStream.flush();
            return true;
        } catch (Exception e) {
            throw new ServletException("Stack traces dump error", e);
        }
    }


    /**
     * Returns waiting for threads in WAITING or TIMED_WAITING state. Otherwise the top frame is
     * checked for a socket accept, a socket read or a select call on the named selector class,
     * which returns waiting on socket. Returns null for anything else.
     */
    protected String getWaitingCode(Thread thread, StackTraceElement[] stack) {
        // The thread state is checked first, so a parked or sleeping thread is reported as waiting
        // even if its top frame is a socket call.
        if (thread.getState() == Thread.State.TIMED_WAITING || thread.getState() == Thread.State.WAITING) {
            return "waiting";
        } else if (
            stack != null &&
            stack.length > 0 &&
            stack[0] != null &&
            (stack[0].getMethodName().equals("socketAccept") ||
             stack[0].getMethodName().equals("socketRead0") ||
             (stack[0].getClassName().equals("exa.io2.Selector") && stack[0].getMethodName().equals("select"))
            )
        ) {
            return "waiting on socket";
        } else {
            return null;
        }
    }

    /**
     * Scans frames from the top of the stack and returns the first class name outside the listed
     * package prefixes, so the frame reported is the one nearest to where the thread is running.
     * Returns null when every frame matches a prefix, including when the stack is empty.
     */
    protected String getCustomCode(Thread thread, StackTraceElement[] stack) {
        for (StackTraceElement s : stack) {
            String clazz = s.getClassName();
            // The java prefix has no trailing dot, so it also matches javax packages and any
            // package whose name starts with java. A stack made only of frames like these has no
            // custom code.
            if (clazz.startsWith("java") ||
                clazz.startsWith("jdk.") ||
                clazz.startsWith("sun.") ||
                clazz.startsWith("com.sun.") ||
                clazz.startsWith("com.ibm.") ||
                clazz.startsWith("org.") ||
                clazz.startsWith("exa.") ||
                clazz.startsWith("com.dalvaza.") ||
                clazz.startsWith("com.google.") ||
                clazz.startsWith("com.aspose.")) {
                continue;
            } else {
                return clazz;
            }
        }
        return null;
    }

    /**
     * Tags threads that are known to be idle. Most tests need an exact stack depth plus given
     * class and method names at fixed frame indexes. For example, a 6-frame stack with
     * ServerSocketChannelImpl.accept0 on top and the Jetty AbstractConnector$Acceptor.run at index
     * 4 is tagged jetty-acceptor. Any change in depth means no match and a null result.
     */
    protected String getUninterest(Thread thread, StackTraceElement[] stack) {
        String threadName = thread.getName();

        // The null checks on the indexed frames come before the equals calls, so a missing frame
        // simply fails the test instead of throwing.
        if (
            stack.length == 6 && stack[0] != null && stack[4] != null &&
            "sun.nio.ch.ServerSocketChannelImpl".equals(stack[0].getClassName()) &&
            "accept0".equals(stack[0].getMethodName()) &&
            "org.eclipse.jetty.server.AbstractConnector$Acceptor".equals(stack[4].getClassName()) &&
            "run".equals(stack[4].getMethodName())) {
            return "jetty-acceptor";
        } else if (
            stack.length == 14 && stack[0] != null && stack[6] != null &&
            "sun.nio.ch.EPollArrayWrapper".equals(stack[0].getClassName()) &&
            "epollWait".equals(stack[0].getMethodName()) &&
            "org.eclipse.jetty.io.ManagedSelector$SelectorProducer".equals(stack[6].getClassName()) &&
            "select".equals(stack[6].getMethodName())) {
            return "jetty-selector-http-alive";
        } else if (
            stack.length == 12 && stack[0] != null && stack[4] != null &&
            "sun.nio.ch.EPoll".equals(stack[0].getClassName()) &&
            "wait".equals(stack[0].getMethodName()) &&
            "org.eclipse.jetty.io.ManagedSelector$SelectorProducer".equals(stack[4].getClassName()) &&
            "select".equals(stack[4].getMethodName())) {
            return "jetty-selector-http-alive";
        } else if (
            stack.length == 2 && stack[0] != null && stack[1] != null &&
            "java.lang.Object".equals(stack[0].getClassName()) &&
            "wait".equals(stack[0].getMethodName()) &&
            "com.dalvaza.jetty.RegularSynchronizationQueuedThreadPool$PoolThread".equals(stack[1].getClassName()) &&
            "run".equals(stack[1].getMethodName())) {
            return "jetty-threadpool";
        } else if (
            stack.length == 13 && stack[0] != null && stack[8] != null && stack[10] != null &&
            "java.net.SocketInputStream".equals(stack[0].getClassName()) &&
            "socketRead0".equals(stack[0].getMethodName()) &&
            "org.eclipse.jetty.http.HttpParser".equals(stack[8].getClassName()) &&
            "parseNext".equals(stack[8].getMethodName()) &&
            "org.eclipse.jetty.server.BlockingHttpConnection".equals(stack[10].getClassName()) &&
            "handle".equals(stack[10].getMethodName())) {
            return "jetty-http-alive-connection";
        } else if (
            stack.length == 3 && stack[0] != null && stack[1] != null && stack[2] != null &&
            "java.lang.Object".equals(stack[0].getClassName()) &&
            "wait".equals(stack[0].getMethodName()) &&
            "java.util.TimerThread".equals(stack[1].getClassName()) &&
            "mainLoop".equals(stack[1].getMethodName()) &&
            "java.util.TimerThread".equals(stack[2].getClassName()) &&
            "run".equals(stack[2].getMethodName())) {
            return "java-timerthread";
        } else if (thread.getName().startsWith("RMI ")) {
            return "jrmi";
        } else if (
            stack.length == 9 && stack[0] != null && stack[3] != null && stack[6] != null &&
            "sun.misc.Unsafe".equals(stack[0].getClassName()) &&
            "park".equals(stack[0].getMethodName()) &&
            "java.util.concurrent.DelayQueue".equals(stack[3].getClassName()) &&
            "take".equals(stack[3].getMethodName()) &&
            "java.util.concurrent.ThreadPoolExecutor".equals(stack[6].getClassName()) &&
            "getTask".equals(stack[6].getMethodName())) {
            return "threadpool-worker";
        } else if (
            threadName.startsWith("DestroyJavaVM") ||
            threadName.startsWith("Finalizer") ||
            threadName.equals("Reference Handler") ||
            threadName.equals("Signal Dispatcher") ||
            threadName.equals("GC Slave") ||
            threadName.startsWith("JIT Compilation") ||
            threadName.equals("Concurrent Mark Helper") ||
            threadName.equals("IProfiler")
        ) {
            return "java-system";
        } else {
            return null;
        }
    }


    /**
     * Prints one line of thread attributes in the same order as the XML dump, without XML
     * escaping. Then it prints each non-null frame, indented, and a blank line that separates this
     * thread from the next. The relevantClass attribute appears only when the category code is not
     * null.
     */
    protected void printThread(AnnotatedThread t, ServletOutputStream servletOutputStream) throws IOException, ServletException {
        Thread thread = t.thread;
        String threadName = thread.getName();
        ClassLoader threadClassLoader = thread.getContextClassLoader();
        String threadClassLoaderName = threadClassLoader != null ? threadClassLoader.getClass().getName() : null;
        ThreadGroup threadGroup = thread.getThreadGroup();
        String threadGroupName = threadGroup != null ? threadGroup.getName() : null;
        StackTraceElement[] stack = t.stack;
        servletOutputStream.println("Thread #" + Long.toString(thread.getId())
                + (threadName != null ? " (" + threadName + ")" : "")
                + (threadGroupName != null ? " group=\"" + threadGroupName + "\"" : "")
                + " state=\"" + thread.getState().toString() + "\""
                + " priority=\"" + Integer.toString(thread.getPriority()) + "\""
                + " daemon=\"" + (thread.isDaemon() ? "true" : "false") + "\""
                + " alive=\"" + (thread.isAlive() ? "true" : "false") + "\""
                + " interrupted=\"" + (thread.isInterrupted() ? "true" : "false") + "\""
                + (threadClassLoaderName != null ? " classLoader=\"" + threadClassLoaderName + "\"" : "")
                + (t.clazz != null ? " relevantClass=" + t.clazz: "")
        );
        if (stack.length > 0) {
            for (int i = 0; i < stack.length; i++) {
                StackTraceElement trace = stack[i];
                if (trace != null) {
                    servletOutputStream.println("\t" + trace.toString());
                }
            }
        }
        servletOutputStream.println();
    }

    /**
     * Has the same header and frames as printThread, but without a category and without a trailing
     * blank line. The caller must add a blank line between threads.
     */
    private void printStackTrace(ServletOutputStream servletOutputStream, Thread thread, StackTraceElement[] stack) throws IOException {
        String threadName = thread.getName();
        ClassLoader threadClassLoader = thread.getContextClassLoader();
        String threadClassLoaderName = threadClassLoader != null ? threadClassLoader.getClass().getName() : null;
        ThreadGroup threadGroup = thread.getThreadGroup();
        String threadGroupName = threadGroup != null ? threadGroup.getName() : null;
        servletOutputStream.println("Thread #" + Long.toString(thread.getId())
                + (threadName != null ? " (" + threadName + ")" : "")
                + (threadGroupName != null ? " group=\"" + threadGroupName + "\"" : "")
                + " state=\"" + thread.getState().toString() + "\""
                + " priority=\"" + Integer.toString(thread.getPriority()) + "\""
                + " daemon=\"" + (thread.isDaemon() ? "true" : "false") + "\""
                + " alive=\"" + (thread.isAlive() ? "true" : "false") + "\""
                + " interrupted=\"" + (thread.isInterrupted() ? "true" : "false") + "\""
                + (threadClassLoaderName != null ? " classLoader=\"" + threadClassLoaderName + "\"" : "")
        );

        if (stack.length > 0) {
            for (int i = 0; i < stack.length; i++) {
                StackTraceElement trace = stack[i];
                if (trace != null) {
                    servletOutputStream.println("\t" + trace.toString());
                }
            }
        }
    }

    /**
     * Pairs a thread with the stack captured in the same snapshot and the category string it was
     * grouped under. It does not override equals or hashCode, so each instance is a different
     * member of a ThreadsSet.
     */
    public static class AnnotatedThread {
        AnnotatedThread(Thread thread, StackTraceElement[] stack, String clazz) {
            this.thread = thread;
            this.stack = stack;
            this.clazz = clazz;
        }
        Thread thread;
        StackTraceElement[] stack;
        String clazz;
    }

    /**
     * Groups the annotated threads of one category. The set has no order, so output goes through
     * enumSorted.
     */
    public static class ThreadsSet {
        Set<AnnotatedThread> threads = new HashSet<AnnotatedThread>();
        /**
         * Returns a new list sorted by thread name. Threads with equal names keep whatever order
         * the set gave them, and a name tie is only broken by that set order.
         */
        List<AnnotatedThread> enumSorted() {
            List<AnnotatedThread> list = new ArrayList<AnnotatedThread>();
            list.addAll(threads);
            Collections.sort(list, (left, right) -> {
                return left.thread.getName().compareTo(right.thread.getName());
            });
            return list;
        }
    }
    /**
     * Sorts each thread in one snapshot into exactly one group. The first matching test wins, in
     * this order: uninteresting, custom code, waiting, running. It then prints custom, running,
     * waiting and uninteresting groups in that order, so the likeliest suspects appear first.
     */
    protected boolean dumpStackTracesTxt(ServletRequest req, ServletResponse response) throws ServletException {
        try {
            Map<Thread,StackTraceElement[]> stacks = Thread.getAllStackTraces();
            String mime = "text/plain; charset=UTF-8";
            HttpServletResponse res = (HttpServletResponse) response;
            res.setContentType(mime);
            res.setStatus(HttpServletResponse.SC_OK);
            ServletOutputStream servletOutputStream = res.getOutputStream();
            LazyHashMap map = new LazyHashMap(ThreadsSet.class);
            ThreadsSet customCodeSet = new ThreadsSet();
            ThreadsSet waitingCodeSet = new ThreadsSet();
            ThreadsSet runningCodeSet = new ThreadsSet();
            for (Map.Entry<Thread,StackTraceElement[]> entry : stacks.entrySet()) {
                Thread thread = entry.getKey();
                StackTraceElement[] stack = entry.getValue();
                String uninterestClass = getUninterest(thread, stack);
                String customCodeClass = getCustomCode(thread, stack);
                String waitingCodeClass = getWaitingCode(thread, stack);
                // getCustomCode and getWaitingCode have already run for every thread, but their
                // results are used only when the earlier tests give null.
                if (uninterestClass != null) {
                    ((ThreadsSet) ((Map) map).get(uninterestClass)).threads.add(new AnnotatedThread(thread,stack,uninterestClass));
                } else if (customCodeClass != null){
                    customCodeSet.threads.add(new AnnotatedThread(thread,stack,customCodeClass));
                } else if (waitingCodeClass != null){
                    waitingCodeSet.threads.add(new AnnotatedThread(thread,stack,waitingCodeClass));
                } else {
                    runningCodeSet.threads.add(new AnnotatedThread(thread,stack,null));
                }
            }
            printThreads(servletOutputStream, customCodeSet, "Custom code threads");
            printThreads(servletOutputStream, runningCodeSet, "Running code threads");
            printThreads(servletOutputStream, waitingCodeSet, "Waiting threads");
            // The raw Map cast picks the map overload of printThreads, which prints one titled
            // section per tag.
            printThreads(servletOutputStream, (Map) map, "Uninteresting threads");
            servletOutputStream.flush();
            return true;
        } catch (Exception e) {
            throw new ServletException("Stack traces dump error", e);
        }
    }

    /**
     * Writes one section per key, in the map's iteration order, with a dashed line and a title
     * that contains the tag. Unlike the set overload, it prints two blank lines first even when
     * the map is empty.
     */
    protected void printThreads(ServletOutputStream servletOutputStream, Map<String,ThreadsSet> map, String title) throws IOException, ServletException {
        servletOutputStream.println();
        servletOutputStream.println();
        for (String clazz : map.keySet()) {
            servletOutputStream.println("---------------------------------------------------");
            servletOutputStream.println(title + " (" + clazz + ")");
            servletOutputStream.println();
            for (AnnotatedThread entry : map.get(clazz).enumSorted()) {
                printThread(entry, servletOutputStream);
            }
        }
    }

    /**
     * Prints nothing at all for an empty group, so categories that have no threads leave no empty
     * headings.
     */
    protected void printThreads(ServletOutputStream servletOutputStream, ThreadsSet set, String title) throws IOException, ServletException {
        if (set.threads.size() == 0) {
            return;
        }
        servletOutputStream.println("---------------------------------------------------");
        servletOutputStream.println(title);
        servletOutputStream.println("---------------------------------------------------");
        servletOutputStream.println();
        for (AnnotatedThread entry : set.enumSorted()) {
            printThread(entry, servletOutputStream);
        }
        servletOutputStream.println();
        servletOutputStream.println();
    }

    /**
     * Searches the snapshot for every entry whose thread id equals the given id. A thread that
     * started after the snapshot was taken, or an id of -1, prints nothing.
     */
    protected void printStackTrace(ServletOutputStream servletOutputStream, Map<Thread,StackTraceElement[]> stacks, long id) throws IOException {
        for (Map.Entry<Thread,StackTraceElement[]> entry : stacks.entrySet()) {
            Thread thread = entry.getKey();
            if (thread.getId() == id) {
                StackTraceElement[] stack = entry.getValue();
                printStackTrace(servletOutputStream, thread, stack);
                servletOutputStream.println();
            }
        }
    }

    /**
     * Uses the ThreadMXBean to find threads that are deadlocked on monitors or ownable
     * synchronizers. If there are none, it sends a small HTML page that reloads every 3 seconds.
     * Otherwise it sends plain text that pairs each blocked thread with the thread that owns its
     * lock.
     */
    protected boolean dumpDeadlocksTxt(ServletRequest req, ServletResponse response) throws ServletException {
        try {
            // The stack snapshot is taken before the deadlock check, so the stacks printed come
            // from just before the deadlock query.
            Map<Thread,StackTraceElement[]> stacks = Thread.getAllStackTraces();
            ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
            long[] ids = tmx.findDeadlockedThreads();
            // findDeadlockedThreads returns null when it finds no deadlock; the length check also
            // covers an empty array.
            if (ids == null || ids.length == 0) {
                String mime = "text/html; charset=UTF-8";
                HttpServletResponse res = (HttpServletResponse) response;
                res.setContentType("text/html; charset=UTF-8");
                res.setStatus(HttpServletResponse.SC_OK);
                ServletOutputStream servletOutputStream = res.getOutputStream();
                servletOutputStream.println("<html><head><meta http-equiv=\"refresh\" content=\"3\" /><title>No deadlocks yet</title></head><body><tt>No deadlock is currently detected.</tt></html>");
                servletOutputStream.flush();
            } else {
                String mime = "text/plain; charset=UTF-8";
                HttpServletResponse res = (HttpServletResponse) response;
                res.setContentType("text/plain; charset=UTF-8");
                res.setStatus(HttpServletResponse.SC_OK);
                ServletOutputStream servletOutputStream = res.getOutputStream();
                ThreadInfo[] infos = tmx.getThreadInfo(ids);
                for (ThreadInfo ti : infos) {
                    // getWaitedTime is in milliseconds and is -1 when thread contention monitoring
                    // is disabled. For example, 2500 ms prints as 2s, and -1 prints as 0s.
                    long ms = ti.getWaitedTime();
                    servletOutputStream.println("The following thread:");
                    printStackTrace(servletOutputStream, stacks, ti.getThreadId());
                    servletOutputStream.println("has been blocked for "+(ms / 1000) +"s by:");
                    printStackTrace(servletOutputStream, stacks, ti.getLockOwnerId());
                }
                servletOutputStream.flush();
            }
            return true;
        } catch (Exception e) {
            throw new ServletException("Stack traces dump error", e);
        }
    }

    /**
     * Fails unless native allocation debugging is enabled. Optional minSize and minBlocks filters
     * default to 0, and anything that is not a number is rejected.
     */
    protected boolean debugMalloc(ServletRequest req, ServletResponse response) throws ServletException  {
        try {
            if (!Memory.debuggingIsEnabled()) {
                throw new ServletException("debugmalloc is not enabled");
            }

            long minSize = 0;
            String minSizeArg = req.getParameter("minSize");
            if (minSizeArg != null) {
                try {
                    minSize = Long.parseLong(minSizeArg);
                } catch (NumberFormatException e) {
                    throw new ServletException("invalid argument minSize");
                }
            }

            int minBlocks = 0;
            String minBlocksArg = req.getParameter("minBlocks");
            if (minBlocksArg != null) {
                try {
                    minBlocks = Integer.parseInt(minBlocksArg);
                } catch (NumberFormatException e) {
                    throw new ServletException("invalid argument minBlocks");
                }
            }

            String withBackTraceArg = req.getParameter("backtrace");
            // Backtraces are included only when the backtrace parameter parses as true, ignoring
            // case; any other value, or no value, means false.
            boolean withBackTrace = withBackTraceArg != null && Boolean.parseBoolean(withBackTraceArg);

            String mime = "text/plain";
            HttpServletResponse res = (HttpServletResponse) response;

            // The dump is built before the content type and status are set, so a failure here
            // raises a ServletException before any part of the response is written.
            String dump = Memory.dumpSorted(minSize, minBlocks, withBackTrace);
            res.setContentType(mime);
            res.setStatus(HttpServletResponse.SC_OK);
            ServletOutputStream servletOutputStream = res.getOutputStream();
            servletOutputStream.println(dump);
            servletOutputStream.flush();

            return true;
        } catch (Exception e) {
            throw new ServletException("Debugmalloc traces dump error", e);
        }
    }

    /**
     * The one diff tracker shared by all requests. It is read and replaced only while holding the
     * lock on the class object.
     */
    static MemoryDiff memoryDiff;
    /**
     * Thresholds the current memoryDiff was created with. They are compared with each request's
     * values to decide whether the tracker must be rebuilt.
     */
    long memoryDiffMinSize = 0;
    int memoryDiffMinBlocks = 0;

    /**
     * Renders the text from memoryDiff.diff() as HTML, with lines colored by their first character
     * and written newest first. A refresh value above 0 adds a meta tag so the page reloads by
     * itself.
     */
    protected boolean debugMallocDiff(ServletRequest req, ServletResponse response) throws ServletException  {
        try {
            if (!Memory.debuggingIsEnabled()) {
                throw new ServletException("debugmalloc is not enabled");
            }

            long minSize = 0;
            int minBlocks = 0;
            int refresh = 0;
            String minSizeArg = req.getParameter("minSize");
            if (minSizeArg != null) {
                try {
                    minSize = Long.parseLong(minSizeArg);
                } catch (NumberFormatException e) {
                    throw new ServletException("invalid argument minSize");
                }
            }
            String minBlocksArg = req.getParameter("minBlocks");
            if (minBlocksArg != null) {
                try {
                    minBlocks = Integer.parseInt(minBlocksArg);
                } catch (NumberFormatException e) {
                    throw new ServletException("invalid argument minBlocks");
                }
            }
            String refreshArg = req.getParameter("refresh");
            if (refreshArg != null) {
                try {
                    refresh = Integer.parseInt(refreshArg);
                } catch (NumberFormatException e) {
                    throw new ServletException("invalid argument refresh");
                }
            }

            String diff = null;
            // The whole check, rebuild and diff sequence runs under one lock, so two requests
            // cannot free or replace the tracker while the other is using it.
            synchronized (JavaRuntimeServlet.class) {
                if (memoryDiff != null) {
                    // Changing either threshold frees the old tracker and starts a new one.
                    // Repeated requests with the same thresholds keep calling diff on the same
                    // object.
                    if (minSize != memoryDiffMinSize || minBlocks != memoryDiffMinBlocks) {
                        memoryDiff.free();
                        memoryDiff = null;
                    }
                }
                if (memoryDiff == null) {
                    memoryDiff = new MemoryDiff(minSize, minBlocks);
                    memoryDiffMinSize = minSize;
                    memoryDiffMinBlocks = minBlocks;
                }
                diff = memoryDiff.diff();
            }

            String mime = "text/html";
            HttpServletResponse res = (HttpServletResponse) response;
            res.setContentType(mime);
            res.setStatus(HttpServletResponse.SC_OK);
            ServletOutputStream servletOutputStream = res.getOutputStream();
            servletOutputStream.println("<html><head><title>Debugmalloc diff"+(refresh > 0 ? " (refresh time: " + Integer.toString(refresh) + ")" : "")+ "</title>");
            if (refresh > 0) {
                servletOutputStream.println("<meta http-equiv=\"refresh\" content=\""+Integer.toString(refresh)+"\" />");
            }
            servletOutputStream.println("</head><body>");
            servletOutputStream.println("<h1>Summay of changes</h1>");
            List<String> lines = new ArrayList<String>();
            // Carriage returns are removed before splitting, so text with CRLF line endings splits
            // into the same lines as text with plain newlines.
            String[] entries = diff.replace("\r", "").split("\n");
            for (String entry : entries) {
                if (entry.length() != 0) {
                    char type = entry.charAt(0);
                    String line = entry.substring(1);
                    // The first character picks the style and the rest is the text, which is not
                    // escaped. For example, +foo becomes red foo and <foo becomes bold green
                    // struck-through foo. Lines with any other first character are dropped.
                    switch (type) {
                        case '+':
                            lines.add("<font color=\"red\">"+line+"</font>");
                            break;
                        case '-':
                            lines.add("<font color=\"green\">"+line+"</font>");
                            break;
                        case '>':
                            lines.add("<b><font color=\"red\">"+line+"</font></b>");
                            break;
                        case '<':
                            lines.add("<b><font color=\"green\"><strike>"+line+"</strike></font></b>");
                            break;
                        case '?':
                            lines.add("<h3>"+line+"</h3>");
                            break;
                    }
                }
            }
            // Lines are written in reverse order, so the last line of the diff text appears at the
            // top of the page.
            for (int i = lines.size() - 1; i >= 0; --i) {
                servletOutputStream.println(lines.get(i));
                servletOutputStream.println("<br />");
            }
            servletOutputStream.println("</body></html>");

            servletOutputStream.flush();

            return true;
        } catch (Exception e) {
            throw new ServletException("Debugmalloc traces dump error", e);
        }

    }

    /**
     * Passes the native stack text from the Process utility straight through as plain text.
     */
    protected boolean getNativeStacks(ServletRequest req, ServletResponse response) throws ServletException {
        try {
            String mime = "text/plain";
            HttpServletResponse res = (HttpServletResponse) response;
            String dump = com.dalvaza.util.system.Process.getNativeStacks();
            res.setContentType(mime);
            res.setStatus(HttpServletResponse.SC_OK);
            ServletOutputStream servletOutputStream = res.getOutputStream();
            servletOutputStream.println(dump);
            servletOutputStream.flush();
            return true;
        } catch (Exception e) {
            throw new ServletException("getNativeStacks traces dump error", e);
        }
    }

    /**
     * Sends exactly 10^9 bytes of fixed data so that transfer speed can be measured. The seed 42
     * makes the pattern the same on every request.
     */
    protected boolean speedTest(ServletRequest req, ServletResponse response) throws ServletException {
        try {
            int patternLength = 10000;
            int chunkLength = 1000000;
            byte[] chunk = new byte[chunkLength];
            int length = 1000000000;
            Random r = new Random(42);
            byte[] pattern = new byte[patternLength];
            r.nextBytes(pattern);
            // A 10000-byte pattern fills the 1000000-byte chunk in exactly 100 copies; because the
            // chunk size is an exact multiple, the last copy never overruns.
            for (int destPos = 0; destPos < chunkLength; destPos += pattern.length) {
                System.arraycopy(pattern, 0, chunk, destPos, pattern.length);
            }
            String mime = "application/octet-stream";
            HttpServletResponse res = (HttpServletResponse) response;
            res.setContentType(mime);
            res.setStatus(HttpServletResponse.SC_OK);
            res.setContentLength(length);
            ServletOutputStream servletOutputStream = res.getOutputStream();
            // Each pass writes one 1000000-byte chunk, so the loop runs 1000 times and exactly
            // matches the declared content length.
            for (; length > 0; length -= chunk.length) {
                servletOutputStream.write(chunk);
            }
            return true;
        } catch (Exception e) {
            throw new ServletException("getNativeStacks traces dump error", e);
        }
    }

    /**
     * Reports how many System.gc calls were made and how long they took in total, formatted by
     * StringUtils.nanosecondsToString.
     */
    protected boolean runGC(ServletRequest req, ServletResponse response) throws ServletException {
        try {
            long start = System.nanoTime();
            // Keep requesting GCs until a weakly referenced object has been collected
            int nbGc = 0;
            // The new Object is reachable only through this weak reference, so the loop ends only
            // after a collection has actually run. If the JVM ignores System.gc requests, the loop
            // does not end.
            WeakReference<Object> ref = new WeakReference<Object>(new Object());
            while (ref.get() != null) {
                System.gc();
                nbGc++;
            }
            long end = System.nanoTime();
            long lap = end - start;
            String mime = "text/html";
            HttpServletResponse res = (HttpServletResponse) response;
            res.setContentType("text/html");
            res.setStatus(HttpServletResponse.SC_OK);
            ServletOutputStream servletOutputStream = res.getOutputStream();
            servletOutputStream.print("Done "+ Integer.toString(nbGc)+" GC in " + StringUtils.nanosecondsToString(lap));
            return true;
        } catch (Exception e) {
            throw new ServletException("getNativeStacks traces dump error", e);
        }
    }
    @Override
    public void service(ServletRequest req, ServletResponse response) throws ServletException, IOException {

        boolean stop = false;
        HttpServletRequest request = (HttpServletRequest)req;
        HttpServletResponse res = (HttpServletResponse)response;
        String uri = request.getPathInfo();
        // Stays started unless the request is StopRuntime, and is reported in the BeeState value.
        String processState = "started";

        if (uri == null) {
            throw new ServletException("No runtime command");
        }

        // Ping is handled before the debug log line, so frequent health checks do not add to the
        // log.
        if (uri.equals("/Ping")) {
            res.setContentType("text/xml");
            res.setStatus(HttpServletResponse.SC_OK);
            res.setContentLength(getBeeStateString("started").getBytes().length);
            ServletOutputStream servletOutputStream = res.getOutputStream();
            servletOutputStream.print(getBeeStateString(processState));
            servletOutputStream.flush();
            return;
        }

        log.debug("Runtime Command "+uri);

        if (uri.equals("/StopRuntime")) {
            log.info("Exiting on StopRuntime request");
            processState = "stopped";
            stop = true;
        } else if (uri.equals("/DumpHeap")) {
            // Each handler either returns true after writing the full response or throws a
            // ServletException. Only dumpHeap with a filename parameter returns false and reaches
            // the BeeState reply below.
            if (dumpHeap(req, response)) {
                return;
            }
        } else if (uri.equals("/DebugMalloc")) {
            if (debugMalloc(req, response)) {
                return;
            }
        } else if (uri.equals("/DebugMallocDiff")) {
            if (debugMallocDiff(req, response)) {
                return;
            }
        } else if (uri.equals("/DumpStackTraces.xml")) {
            if (dumpStackTraces(req, response)) {
                return;
            }
        } else if (uri.equals("/DumpStackTraces") || uri.equals("/GetStacks")) {
            if (dumpStackTracesTxt(req, response)) {
                return;
            }
        } else if (uri.equals("/GetDeadlocks")) {
            if (dumpDeadlocksTxt(req, response)) {
                return;
            }
        } else if (uri.equals("/GetNativeStacks")) {
            if (getNativeStacks(req, response)) {
                return;
            }
        } else if (uri.equals("/SpeedTest")) {
            if (speedTest(req, response)) {
                return;
            }
        } else if (uri.equals("/GC")) {
            if (runGC(req, response)) {
                return;
            }
        } else {
            throw new ServletException("Unhandled runtime command "+uri+"\nValid commands are StopRuntime, DumpHeap, DebugMalloc, GetStacks, GetNativeStacks");
        }
        res.setContentType("text/xml");
        res.setStatus(HttpServletResponse.SC_OK);
        res.setContentLength(getBeeStateString("started").getBytes().length);
        ServletOutputStream servletOutputStream = res.getOutputStream();
        servletOutputStream.print(getBeeStateString(processState));
        servletOutputStream.flush();
        // The stream is closed before the stop handlers and Queen.stopRuntime run, so the client
        // receives the stopped reply before shutdown begins.
        if (stop) {
            servletOutputStream.close();
            callStopHandlers();
            Queen.stopRuntime();
        }
    }

    /**
     * Builds the fixed BeeState document. The state is inserted without escaping, and the only
     * values passed in are started and stopped.
     */
    private static String getBeeStateString(String state) {
        return  "<BeeState xmlns=\"exa:exa.bee\">" +
                "<value>"+state+"</value>" +
                "<payload></payload>" +
                "<description></description>" +
                "</BeeState>";
    }

    /** Logger */
    final static Logger log = Logger.getLogger("bee.runtime");

}
