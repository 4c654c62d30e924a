/*
 * Builds a benchmark for a WormFS from command-line words and runs it, logging the time each step
 * takes. Each action is a nested class tagged with @Name. The static registry maps that name to
 * the class, and public fields listed in @Parameters are set from key=value words. Words are read
 * left to right, and each new action becomes the input of the last action still waiting for one.
 * Only the outermost actions are run directly. Each one calls execute() on its input and then
 * takes that input's result with getResult(), so data flows from the last word on the line toward
 * the first. After the run, actions are closed, the filesystem is optionally cleaned up, and it is
 * then closed.
 */
package exa.io2.fs;

import com.dalvaza.util.StringUtils;
import com.dalvaza.util.concurrent.ParallelForHelper;

import exa.io2.Access;

import java.io.Closeable;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class WormBench {

    /**
     * Every timing line, listing, printed string and the usage text go through this logger.
     */
    private static final Logger logger = Logger.getLogger("wormbench");
    /**
     * Used only by verbose listing to format a modification time, with a fixed US locale so day
     * and month names do not depend on the host.
     */
    private static SimpleDateFormat DATE_FORMAT_STANDARD = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
    
    /**
     * Stopwatch that logs elapsed nanoseconds, formatted by StringUtils, under a fixed name; start
     * and last both begin at construction time.
     */
    public static class Tick {
        public Tick(String name) {
            this.name = name;
        }
        /**
         * Logs the time since the previous tick, or since construction for the first one, then
         * moves last to now so the next lap is measured from here.
         */
        public void tick(String title) {
            final long now = System.nanoTime();
            final long lap = now - last;
            logger.info(String.format("%s: %s: %s", name, title, StringUtils.nanosecondsToString(lap)));
            last = now;
        }
        /**
         * Resetting last to start before ticking makes the logged "total" span the whole life of
         * the Tick rather than the last lap.
         */
        public void end() {
            last = start;
            tick("total");
        }
        protected final String name;
        protected long start = System.nanoTime();
        protected long last = start;
    }
    
    /**
     * Implemented by actions that need an upstream producer; executeCommandLine calls connect
     * exactly once per pending consumer, with an action whose ActionResult type argument equals
     * this interface's type argument.
     */
    public interface Connectable<T> {
        public void connect(ActionResult<T> generator);
    }
    
    /**
     * An action whose execute() leaves a value behind; every implementation here hands the value
     * out once and clears it, so a second getResult() without a new execute() throws
     * IllegalArgumentException.
     */
    public interface ActionResult<T> extends Action {
        T getResult();
    }
    
    /**
     * Deterministic pseudo-random bytes: the state starts at the path's hashCode and takes one
     * multiply-add-mod-2^32 step per byte, and each byte is the XOR of the four low bytes of the
     * state. Because tell steps are skipped first, getBuffer(p, 3, 2) equals bytes 3 and 4 of
     * getBuffer(p, 0, 5). The same path and offset always give the same data.
     */
    public static byte[] getBuffer(String path, long tell, int size) {
        long pat = path.hashCode();
        // The skip loop costs one step per byte of tell, so large offsets take time linear in
        // tell.
        for (int i = 0; i < tell; i++) {
            pat *= 1664525;
            pat += 1013904223;
            pat %= 0x100000000L;
        }
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            pat *= 1664525;
            pat += 1013904223;
            pat %= 0x100000000L;
            // Folding the four low bytes of the state into one byte spreads bits beyond the
            // low-order ones into every output byte.
            long v = ((pat&0xff)^(pat>>>8&0xff)^(pat>>>16&0xff)^(pat>>>24&0xff));
            bytes[i] = (byte)v;
        }
        return bytes;
    }

    /**
     * Convenience overloads that start at offset 0; the size-only form always uses the "default"
     * stream, so equal sizes give equal buffers.
     */
    public static byte[] getBuffer(String path, int size) {
        return getBuffer(path, 0, size);
    }
    
    public static byte[] getBuffer(int size) {
        return getBuffer("default", 0, size);
    }
    
    /**
     * Used by actions that only work on an aggregated filesystem; any other WormFS type gets an
     * IllegalArgumentException naming the actual class.
     */
    protected static AggregatedWormFS getAggregated(WormFS fs) {
        if (fs instanceof AggregatedWormFS) return AggregatedWormFS.class.cast(fs);
        else throw new IllegalArgumentException("Required aggregated WormFS, got " + fs.getClass().getName());
    }
    
    /**
     * A unit of benchmark work run against one filesystem; the registry instantiates
     * implementations with their no-argument constructor.
     */
    public interface Action {
        public void execute(WormFS fs) throws IOException;
    }

    /**
     * Lists the settable parameters of an action. executeCommandLine only checks that the
     * annotation is present, and main prints each entry with the type of the public field of the
     * same name.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Parameters {
        Parameter[] value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Parameter {
        String value();
        String description() default "";
    }
    
    /**
     * The value is the command-line word that selects the action in ACTIONS, and the description
     * is shown in usage output and in failure messages.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Name {
        String value();
        String description() default "";
    }

    /**
     * Produces names by concatenating prefix, counter and suffix; with count=3 and default affixes
     * the result is bench_0, bench_1, bench_2.
     */
    @Name(value="files", description="Generate filenames")
    @Parameters({
        @Parameter(value="count", description="Number of files to be generated"),
        @Parameter(value="prefix", description="Filename prefix (can include /)"),
        @Parameter(value="suffix", description="Filename suffix (can include /)"),
    })
    public static class GenerateFilenames implements ActionResult<String[]> {

        @Override
        public void execute(WormFS fs) throws IOException {
            for (long i=0; i<count; i++) filenames.add(prefix + i + suffix);
        }

        @Override
        public String[] getResult() {
            // A count of zero or less leaves the list empty, so the result request fails. Clearing
            // after the copy lets the same instance be executed and taken again without
            // accumulating names.
            if (filenames.size() == 0) throw new IllegalArgumentException("no files");
            try { return filenames.toArray(new String[0]); }
            finally { filenames.clear(); }
        }

        public long   count = 100;
        public String prefix = "bench_";
        public String suffix = "";
        final List<String> filenames = new ArrayList<String>();
    }

    
    /**
     * Creates one writer per upstream filename and times the creation as a whole.
     */
    @Name(value="create", description="Create files")
    public static class CreateFiles implements ActionResult<WormFSWriter[]>, Connectable<String[]>, Closeable {

        @Override
        public void connect(ActionResult<String[]> argument) {
            this.argument = argument;
        }

        @Override
        public void execute(WormFS fs) throws IOException {
            // Runs the producer first and consumes its result immediately, so upstream actions are
            // executed lazily, in the order that consumers need them.
            argument.execute(fs);
            String[] filenames = argument.getResult();
            Tick tick = new Tick("create " + filenames.length + " files");
            // The default flags are copied before adding StrictStream, so the shared
            // WormFS.DefaultWriteFlags set is left unchanged.
            EnumSet<Access> flags = EnumSet.copyOf(WormFS.DefaultWriteFlags);
            flags.add(Access.StrictStream);
            files = fs.newFiles(filenames, flags);
            tick.end();
        }

        @Override
        public WormFSWriter[] getResult() {
            // Handing the array out clears the field, so ownership of the writers moves to the
            // consumer and a later close() here finds nothing to close.
            if (files == null) throw new IllegalArgumentException("no files");
            try { return files; }
            finally { files = null; }
        }

        @Override
        public void close() throws IOException {
            // Only writers that were never handed downstream are closed; the field is then nulled
            // so a second close does nothing.
            if(files != null) {
                for(WormFSWriter writer : files) writer.close();
                files = null;
            }
        }
        
        private ActionResult<String[]> argument;
        private WormFSWriter[] files;
    }

    
    /**
     * Opens a reader for each upstream filename; it follows the same take-once and
     * close-if-still-held rules as CreateFiles.
     */
    @Name(value="open", description="Create files")
    public static class OpenFiles implements ActionResult<WormFSReader[]>, Connectable<String[]>, Closeable {

        @Override
        public void connect(ActionResult<String[]> argument) {
            this.argument = argument;
        }

        @Override
        public void execute(WormFS fs) throws IOException {
            argument.execute(fs);
            String[] filenames = argument.getResult();
            Tick tick = new Tick("open " + filenames.length + " files");
            files = fs.openFiles(filenames);
            tick.end();
        }

        @Override
        public WormFSReader[] getResult() {
            if (files == null) throw new IllegalArgumentException("no files");
            try { return files; }
            finally { files = null; }
        }

        @Override
        public void close() throws IOException {
            if(files != null) {
                for(WormFSReader reader : files) reader.close();
                files = null;
            }
        }
        
        private ActionResult<String[]> argument;
        private WormFSReader[] files;
    }

    
    /**
     * Fills every upstream writer with size bytes of generated data, with files spread across
     * nbThreads workers and one task per file.
     */
    @Name(value="write", description="Write random data to files")
    @Parameters({
        @Parameter(value="size", description="Generated file(s) size"),
        @Parameter(value="blockSize", description="Write operation size"),
        @Parameter(value="nbThreads", description="Number of paralle threads"),
    })
    public static class ParallelWrite implements ActionResult<WormFSWriter[]>, Connectable<WormFSWriter[]>, Closeable {

        // Writes whole blocks while more than one block remains, then a fresh tail buffer. With
        // size=10000 and blockSize=4096 it writes 4096, 4096, then 1808 bytes. A remainder exactly
        // equal to blockSize takes the tail branch and is generated again.
        protected void writeBytes(WormFSWriter file) throws IOException {
            for (long remains = size; remains>0;) {
                if (remains > buffer.length) {
                    file.writer().writeBytes(buffer);
                    remains -= buffer.length;
                }
                else {
                    // The tail comes from the same "default" stream as the block buffer, so it
                    // repeats the first bytes of that block.
                    file.writer().writeBytes(getBuffer((int)remains));
                    remains = 0;
                }
            }
            // Counted per file after the whole file is written, so a file that fails part-way adds
            // nothing.
            totalWritten += size;
        }

        protected void write(WormFSWriter[] files) {
            ParallelForHelper pf = new ParallelForHelper(nbThreads);
            // waitForCompletion runs in the finally block, so even if pushing a task fails,
            // execute() never returns while earlier tasks are still writing. IOExceptions are
            // rethrown unchecked because Runnable cannot throw checked exceptions.
            try {
                for (final WormFSWriter file : files) {
                    pf.push(new Runnable() {
                        @Override
                        public void run() {
                            try { writeBytes(file); }
                            catch (IOException e) { throw new RuntimeException(e); }
                        }
                    });
                }
            }
            finally { pf.waitForCompletion(); }
        }

        @Override
        public void connect(ActionResult<WormFSWriter[]> argument) {
            this.argument = argument;
        }

        @Override
        public void execute(WormFS fs) throws IOException {
            // One block buffer is built up front and shared read-only by all workers for the
            // full-block writes.
            buffer = getBuffer(blockSize);
            argument.execute(fs);
            files = argument.getResult();
            Tick tick = new Tick("files writing");
            write(files);
            // Logged with tick() on a fresh Tick, so the single lap equals the total writing time.
            // The line shows the file count, the per-file size and the summed byte count.
            tick.tick("write " + files.length + " files (" + files.length + "x" + size + " = " + StringUtils.bytesToString(totalWritten) + ")");
        }

        @Override
        public WormFSWriter[] getResult() {
            if (files == null) throw new IllegalArgumentException("no files");
            try { return files; }
            finally { files = null; }
        }

        @Override
        public void close() throws IOException {
            if(files != null) {
                for(WormFSWriter writer : files) writer.close();
                files = null;
            }
        }

        // Defaults are 64 MiB per file, 1 MiB per write call, and 8 worker threads.
        public long size = 64*1024*1024;
        public int blockSize = 1024*1024;
        public int nbThreads = 8;
        private ActionResult<WormFSWriter[]> argument;
        private byte[] buffer;
        private long totalWritten = 0;
        private WormFSWriter[] files;
    }

    /**
     * Reads each upstream reader either sequentially for size bytes or, when random is non-zero,
     * through random fixed-size reads; files are spread across nbThreads workers.
     */
    @Name(value="read", description="Read data from files")
    @Parameters({
        @Parameter(value="size", description="Generated file(s) size"),
        @Parameter(value="blockSize", description="Read operation size"),
        @Parameter(value="nbThreads", description="Number of paralle threads"),
        @Parameter(value="random", description="Random operations to perform, if non-zero"),
    })
    public static class ParallelRead implements ActionResult<WormFSReader[]>, Connectable<WormFSReader[]>, Closeable {

        protected void readBytes(WormFSReader file) throws IOException {
            // Sequential mode reads in blockSize chunks and then a final short chunk, mirroring
            // the write side; the data read is discarded.
            if (random == 0) {
                for (long remains = size; remains>0;) {
                    if (remains > buffer.length) {
                        file.readBytes(buffer);
                        remains -= buffer.length;
                    }
                    else {
                        file.readBytes(new byte[(int)remains]);
                        remains = 0;
                    }
                }
                totalRead.addAndGet(size);
            }
            else {
                // Random mode needs a whole block to fit inside the file, so blockSize must not
                // exceed size.
                if (blockSize > size) throw new IllegalArgumentException("blockSize > size");
                final long max_offs = size - blockSize;
                // Seeding with the thread id gives each worker its own sequence and makes runs
                // with the same thread ids repeat the same offsets.
                final Random rng = new Random(Thread.currentThread().getId());
                for (long i=0; i<random; i++) {
                    // Offsets fall in [0, size - blockSize). With size=10000 and blockSize=1000
                    // they lie between 0 and 8999. When blockSize equals size, the guard pins the
                    // offset to 0 instead of taking a remainder by zero.
                    final long offset = (max_offs != 0) ? Math.abs(rng.nextLong())%(max_offs) : 0;
                    file.seekTo(offset);
                    file.readBytes(buffer);
                    // Counts blockSize bytes per operation, so the logged total is files x random
                    // x blockSize.
                    totalRead.addAndGet(buffer.length);
                }
            }
        }

        protected void read(WormFSReader[] files) {
            ParallelForHelper pf = new ParallelForHelper(nbThreads);
            try {
                for (final WormFSReader file : files) {
                    pf.push(new Runnable() {
                        @Override
                        public void run() {
                            try { readBytes(file); }
                            catch (IOException e) { throw new RuntimeException(e); }
                        }
                    });
                }
            }
            finally { pf.waitForCompletion(); }
        }

        @Override
        public void connect(ActionResult<WormFSReader[]> argument) {
            this.argument = argument;
        }

        @Override
        public void execute(WormFS fs) throws IOException {
            // The shared block buffer is only a read target, so its contents between reads do not
            // matter.
            buffer = new byte[blockSize];
            argument.execute(fs);
            files = argument.getResult();
            Tick tick = new Tick("files reading");
            read(files);
            // The message shape follows the mode: per-file size for sequential reads, and
            // operation count x block size for random reads.
            if (random == 0) tick.tick("read " + files.length + " files (" + files.length + "x" + size + " = " + StringUtils.bytesToString(totalRead.get()) + ")");
            else tick.tick("random read " + files.length + " files (" + files.length + "x" + random + "x" + blockSize + " = " + StringUtils.bytesToString(totalRead.get()) + ")");
        }

        @Override
        public WormFSReader[] getResult() {
            if (files == null) throw new IllegalArgumentException("no files");
            try { return files; }
            finally { files = null; }
        }

        @Override
        public void close() throws IOException {
            if(files != null) {
                for(WormFSReader reader : files) reader.close();
                files = null;
            }
        }

        public long size = 64*1024*1024;
        public int blockSize = 1024*1024;
        public int nbThreads = 8;
        public long random = 0;
        private ActionResult<WormFSReader[]> argument;
        private byte[] buffer;
        // Atomic because readBytes runs concurrently on several worker threads and each adds its
        // own byte count.
        private AtomicLong totalRead = new AtomicLong(0);
        private WormFSReader[] files;
    }

    /**
     * Flushes every upstream writer in order on the calling thread, then passes the same writers
     * on.
     */
    @Name(value="flush", description="Flush files")
    public static class Flush implements ActionResult<WormFSWriter[]>, Connectable<WormFSWriter[]>, Closeable {

        @Override
        public void connect(ActionResult<WormFSWriter[]> argument) {
            this.argument = argument;
        }

        @Override
        public void execute(WormFS fs) throws IOException {
            argument.execute(fs);
            files = argument.getResult();
            Tick tick = new Tick("flush " + files.length + " files");
            for (WormFSWriter writer : files) writer.flush();
            tick.end();
        }

        @Override
        public WormFSWriter[] getResult() {
            if (files == null) throw new IllegalArgumentException("no files");
            try { return files; }
            finally { files = null; }
        }

        @Override
        public void close() throws IOException {
            if(files != null) {
                for(WormFSWriter writer : files) writer.close();
                files = null;
            }
        }
        private WormFSWriter[] files;
        private ActionResult<WormFSWriter[]> argument;
    }
    
    /**
     * Commits upstream writers. It is not an ActionResult, so it can only end a chain as its first
     * word or stand at top level.
     */
    @Name(value="commit", description="Commit files")
    @Parameters({
        @Parameter(value="name", description="Generation name (iff aggregated WormFS)"),
    })
    public static class CommitFiles implements Action, Connectable<WormFSWriter[]> {

        @Override
        public void connect(ActionResult<WormFSWriter[]> argument) {
            this.argument = argument;
        }

        @Override
        public void execute(WormFS fs) throws IOException {
            argument.execute(fs);
            WormFSWriter[] files = argument.getResult();
            Tick tick = new Tick("commit of " + files.length + " files");
            // Without a name the plain commit is used. With a name the filesystem must be
            // aggregated and the files go to that generation; otherwise getAggregated throws.
            if (name == null) fs.commitFiles(files);
            else getAggregated(fs).commitFilesTo(name, files); 
            tick.end();
        }
        
        public String name = null;
        private ActionResult<WormFSWriter[]> argument;
    }
    
    /**
     * Aborts all upstream writers in a single filesystem call and produces no result.
     */
    @Name(value="abort", description="Abort files")
    public static class AbortFiles implements Action, Connectable<WormFSWriter[]> {

        @Override
        public void connect(ActionResult<WormFSWriter[]> argument) {
            this.argument = argument;
        }

        @Override
        public void execute(WormFS fs) throws IOException {
            argument.execute(fs);
            WormFSWriter[] files = argument.getResult();
            Tick tick = new Tick("abort " + files.length + " files");
            fs.abortFiles(files);
            tick.end();
        }
        private ActionResult<WormFSWriter[]> argument;
    }
    
    /**
     * Unlinks every upstream name in a single call; it takes names, not writers, so it pairs with
     * "files" or "list".
     */
    @Name(value="delete", description="Abort files")
    public static class DeleteFiles implements Action, Connectable<String[]> {

        @Override
        public void connect(ActionResult<String[]> argument) {
            this.argument = argument;
        }

        @Override
        public void execute(WormFS fs) throws IOException {
            argument.execute(fs);
            String[] files = argument.getResult();
            Tick tick = new Tick("delete " + files.length + " files");
            fs.unlink(files);
            tick.end();
        }
        private ActionResult<String[]> argument;
    }
    
    /**
     * Needs an aggregated filesystem; a given name commits that generation, and no name commits
     * all generations.
     */
    @Name(value="commitGeneration", description="Commit generation")
    @Parameters({
        @Parameter(value="name", description="Generation name"),
    })
    public static class CommitGeneration implements Action {
        @Override
        public void execute(WormFS fs) throws IOException {
            Tick tick = new Tick((name != null) ? ("commit of generation " + name) : ("commit of all generations")); 
            if (name != null) getAggregated(fs).commitGeneration(name);
            else getAggregated(fs).commitGenerations();
            tick.end();
        }
        public String name = null;
    }
    
    @Name(value="deleteGeneration", description="Delete generation")
    @Parameters({
        @Parameter(value="name", description="Generation name"),
    })
    public static class DeleteGeneration implements Action {
        @Override
        public void execute(WormFS fs) throws IOException {
            Tick tick = new Tick((name != null) ? ("delete of generation " + name) : ("commit of all generations")); 
            // The name is checked only after the Tick is created, so a missing name fails before
            // any filesystem call.
            if (name == null) throw new IllegalArgumentException("No generation name provided");
            getAggregated(fs).deleteGeneration(name);
            tick.end();
        }
        public String name = null;
    }

    /**
     * Runs the filesystem cleanup on dir, or the no-argument form when dir is null.
     */
    @Name(value="cleanup", description="Cleanup filesystem")
    @Parameters({
        @Parameter(value="dir", description="Directory name (/ by default)"),
    })
    public static class Cleanup implements Action {
        @Override
        public void execute(WormFS fs) throws IOException {
            Tick tick = new Tick("cleanup " + ((dir != null) ? dir : "/")); 
            if (dir == null) fs.cleanup();
            else fs.cleanup(dir);
            tick.end();
        }
        public String dir = null;
    }
    
    /**
     * Lists dir, "/" when unset, recursively by default. Each entry becomes its path, or in
     * verbose mode a formatted line.
     */
    @Name(value="list", description="List directory")
    @Parameters({
        @Parameter(value="dir", description="Directory name (/ by default)"),
        @Parameter(value="recursive", description="List recursively"),
        @Parameter(value="verbose", description="Long list format"),
    })
    public static class ListFiles implements ActionResult<String[]> {

        @Override
        public void execute(WormFS fs) throws IOException {
            String d = dir != null ? dir : "/";
            Tick tick = new Tick("listing " + d);
            WormFSDEntry[] flist = fs.list(d, recursive); 
            list = new String[flist.length];
            for (int i=0; i<flist.length; i++) {
                if (!verbose) list[i] = flist[i].path;
                else {
                    WormFSDEntry entry = flist[i];
                    Date modified = new Date(entry.lastModified);
                    // The generation column is filled only on an aggregated filesystem, where it
                    // is looked up from the entry's serial; elsewhere it is empty.
                    AggregatedWormFS afs = (fs instanceof AggregatedWormFS) ? AggregatedWormFS.class.cast(fs) : null;
                    String gen = (afs != null) ? afs.getGeneration(afs.getSerial(entry.path)) : ""; 
                    // The columns are a "d" marker for directories, the generation, the date, the
                    // size right-aligned to 10 digits, and the path.
                    list[i] = String.format("%s %s %s\t%10d %s", entry.isDirectory() ? "d" : "", gen, DATE_FORMAT_STANDARD.format(modified), entry.size, entry.path);
                }
            }
            tick.end();
        }

        @Override
        public String[] getResult() {
            if (list == null) throw new IllegalArgumentException("no files");
            try { return list; }
            finally { list = null; }
        }

        public String dir = null;
        public boolean recursive = true;
        public boolean verbose = false;
        private String[] list;
    }
    
    /**
     * Logs each upstream string on its own line, then passes the same array on, so it can sit in
     * the middle of a chain.
     */
    @Name(value="print", description="Print a list of string")
    public static class Print implements ActionResult<String[]>, Connectable<String[]> {

        @Override
        public void connect(ActionResult<String[]> argument) {
            this.argument = argument;
        }
        
        @Override
        public void execute(WormFS fs) throws IOException {
            argument.execute(fs);
            list = argument.getResult();
            for (String s : list) logger.info(s);
        }

        @Override
        public String[] getResult() {
            if (list == null) throw new IllegalArgumentException("no strings");
            try { return list; }
            finally { list = null; }
        }

        private String[] list;
        private ActionResult<String[]> argument;
    }
    
    /**
     * The constructor does all the work: it parses the arguments, opens the filesystem, runs the
     * benchmark and closes everything before returning.
     */
    public WormBench(String[] args) throws IOException, URISyntaxException, InstantiationException, IllegalAccessException, NoSuchFieldException, SecurityException {
        executeCommandLine(args);
    }

    /**
     * Runs only the top-level actions in command-line order. The first IOException logs a failure
     * lap with that action's description and is rethrown, so later actions are skipped and the
     * final total is not logged.
     */
    public void bench(WormFS fs) throws IOException {
        Tick tick = new Tick("benchmark");
        for (Action action : actions) {
            try { action.execute(fs); }
            catch (IOException io) {
                tick.tick("FAILURE: " + action.getClass().getAnnotation(Name.class).description());
                throw io;
            }
        }
        tick.end();
    }

    /**
     * Switch state: --ro/--rw set readOnly, which is passed to the factory, and
     * --cleanup/--no-cleanup decide whether the filesystem is wiped after the run, defaulting to
     * on.
     */
    protected boolean readOnly = false;
    protected boolean cleanup = true;
    protected URI uri = null;
    /**
     * Holds only actions that did not become another action's input; chained actions are reached
     * through their consumers.
     */
    final List<Action> actions = new ArrayList<Action>();
    protected static final HashMap<String, Class<Action>> ACTIONS = new HashMap<String, Class<Action>>();
    static {
        for (Class<?> cls : WormBench.class.getDeclaredClasses()) {
            // Interfaces, annotations, abstract and non-public nested types are skipped; Tick
            // passes this test but is dropped by the Action check below.
            if (!Modifier.isPublic(cls.getModifiers()) || Modifier.isInterface(cls.getModifiers()) || Modifier.isAbstract(cls.getModifiers())) continue;
            if (!Action.class.isAssignableFrom(cls)) continue;
            final Name name = cls.getAnnotation(Name.class); 
            // Every public concrete Action class here carries @Name. A later class without it
            // would make name null and fail this static initializer.
            ACTIONS.put(name.value(), (Class<Action>)cls);
        }
    }
    
    /**
     * Converts one parameter string to a field type: the primitives boolean, byte, short, int,
     * long and double are parsed directly, and any other type is tried through a String
     * constructor, then a static valueOf(String). For a long field, "10000" becomes a boxed
     * 10000L, which Field.set unboxes.
     */
    @SuppressWarnings("unchecked")
    private static <T> T getValue(Class<T> type, String value) {
        Object valueObject = null;
        Throwable valueException = null;
        if (type.equals(boolean.class)) {
            valueObject = Boolean.parseBoolean(value);
        }
        else if (type.equals(byte.class)) {
            valueObject = Byte.parseByte(value);
        }
        else if (type.equals(short.class)) {
            valueObject = Short.parseShort(value);
        }
        else if (type.equals(int.class)) {
            valueObject = Integer.parseInt(value);
        }
        else if (type.equals(long.class)) {
            valueObject = Long.parseLong(value);
        }
        else if (type.equals(double.class)) {
            valueObject = Double.parseDouble(value);
        }
        else {
            // String fields take the constructor path. If both reflective attempts fail, the
            // exception from the valueOf attempt is the one that gets reported.
            try { valueObject = type.getConstructor(String.class).newInstance(value); }
            catch (Exception e) {
                valueException = e;
                try { valueObject = type.getMethod("valueOf", String.class).invoke(null, value); }
                catch (Exception e2) {
                    valueException = e2;
                }
            }
        }
        // A null result means neither reflective path worked; the parse methods above throw their
        // own NumberFormatException instead of reaching here.
        if (valueObject == null) {
            throw new IllegalArgumentException(valueException);
        }
        return (T)valueObject;
    }

    /**
     * Used in usage output, so primitive fields print as "long", "int" and similar.
     */
    private static String getTypeName(Class<?> type) {
        return type.getName();
    }
    
    /**
     * Parses every word before opening the filesystem. The first word that is not a -- switch
     * becomes the URI, a word with '=' sets a field on the most recent action, and any other word
     * names an action. The pending-consumer stack makes "commit flush write create files" connect
     * commit to flush, flush to write, write to create and create to files, leaving only commit in
     * actions.
     */
    private void executeCommandLine(String[] args) throws IOException, URISyntaxException, InstantiationException, IllegalAccessException, NoSuchFieldException, SecurityException {
        Action lastAction = null;
        Class<Action> lastClassAction = null;
        List<Connectable<?>> connected = new ArrayList<Connectable<?>>();
        for (int i=0; i<args.length; i++) {
            final String arg = args[i];
            // Switches are recognised anywhere on the line, including after actions, and any other
            // word starting with -- is rejected.
            if ((arg.length() >= 2) && (arg.charAt(0) == '-') && (arg.charAt(1) == '-')) {
                if (arg.equals("--cleanup")) cleanup = true;
                else if (arg.equals("--no-cleanup")) cleanup = false;
                else if (arg.equals("--ro")) readOnly = true;
                else if (arg.equals("--rw")) readOnly = false;
                else throw new IllegalArgumentException(arg + ": unknown switch");
            }
            else if (uri == null) uri = new URI(arg);
            else if (arg.indexOf('=') != -1) {
                if (lastClassAction == null) throw new IllegalArgumentException(arg + ": no action");
                Parameters params = lastClassAction.getAnnotation(Parameters.class);
                // The annotation only has to exist. The key is resolved with getField, so it must
                // be a public field of that class, or NoSuchFieldException is thrown.
                if (params == null) throw new IllegalArgumentException(arg + ": no such parameter");
                final int pos = arg.indexOf('=');
                final String key = arg.substring(0, pos);
                final String value = arg.substring(pos+1);
                // The value applies to lastAction, the action instance most recently created, even
                // if that instance is already connected below another action.
                final Field field = lastClassAction.getField(key);
                final Class<?> type = field.getType();
                Object valueObject = getValue(type, value);
                field.set(lastAction, valueObject);
            }
            else {
                lastClassAction = ACTIONS.get(arg);
                if (lastClassAction == null) throw new IllegalArgumentException(arg + ": unknown action");
                lastAction = lastClassAction.newInstance();
                // The most recent waiting consumer receives the new action as its input, so each
                // consumer gets exactly one producer, the word that follows it.
                if (connected.size() != 0) {
                    final Connectable<?> parent = connected.remove(connected.size()-1);
                    if (!(lastAction instanceof ActionResult)) throw new IllegalArgumentException(parent.getClass().getAnnotation(Name.class).value() + ": next object must provides a value");
                    // Compares the consumer's Connectable type argument with the producer's
                    // ActionResult type argument. For example, write expects WormFSWriter[] and
                    // create provides WormFSWriter[], so they match; files provides String[],
                    // which write rejects.
                    final Class<?> argumentClass = getTemplateInterfaceClass(parent.getClass(), Connectable.class);
                    final Class<?> expectedClass = getTemplateInterfaceClass(lastAction.getClass(), ActionResult.class);
                    if (!argumentClass.equals(expectedClass)) throw new IllegalArgumentException(parent.getClass().getAnnotation(Name.class).value() + ": next object must provides a " + expectedClass.getSimpleName() + " but provides " + argumentClass.getSimpleName());
                    parent.connect((ActionResult)ActionResult.class.cast(lastAction));
                }
                else actions.add(lastAction);
                // Connectable actions wait for the next action word; when a producer is not
                // Connectable, as with files or list, the stack empties and the next action word
                // starts a new top-level chain.
                if (Connectable.class.isAssignableFrom(lastClassAction)) connected.add((Connectable<?>)Connectable.class.cast(lastAction));
            }
        }
        // The filesystem is opened only after the whole line parsed, so argument errors never
        // touch storage.
        final WormFS fs = WormFSFactory.get(uri, readOnly);
        logger.info("opened WormFS " + uri);
        try { bench(fs); }
        finally {
            try {
                // Only top-level Closeable actions are closed here, after the benchmark whether or
                // not it failed.
                for (Action action : actions) {
                    if (action instanceof Closeable) ((Closeable)Closeable.class.cast(action)).close();
                }
            }
            finally {
                // The nested finally still runs cleanup and fs.close() if closing an action
                // throws. Aggregated filesystems are emptied with removeAll, and others with
                // cleanup() followed by unlink("").
                if (cleanup) {
                    logger.info("cleaning up " + uri);
                    if (fs instanceof AggregatedWormFS) ((AggregatedWormFS)AggregatedWormFS.class.cast(fs)).removeAll();
                    else {
                        fs.cleanup();
                        fs.unlink("");
                    }
                }
                fs.close();
                logger.info("closed WormFS " + uri);
            }
        }
    }
    
    /**
     * Searches only the interfaces that cls declares directly, returning the single type argument
     * of the one whose raw type is generic, or null when none matches. For CreateFiles with
     * Connectable it returns String[].
     */
    private static Class<?> getTemplateInterfaceClass(Class<?> cls, Class<?> generic) {
        for (final Type type : cls.getGenericInterfaces()) {
            if (!(type instanceof ParameterizedType)) continue;
            final ParameterizedType ptype = ParameterizedType.class.cast(type);
            final Type[] types = ptype.getActualTypeArguments();
            // Interfaces with a type-argument count other than one are skipped, since only
            // one-argument forms carry the data type used for chaining.
            if (types == null || types.length != 1) continue;
            if (generic.equals(ptype.getRawType())) return (Class<?>)ptype.getActualTypeArguments()[0]; 
        }
        return null;
    }
    
    /**
     * With arguments it runs a benchmark; with none it prints usage, examples and the catalogue of
     * registered actions.
     */
    public static void main(String[] args) throws IOException, URISyntaxException, InstantiationException, IllegalAccessException, NoSuchFieldException, SecurityException {
        // usage and results go to the log: to the console when log4j has no configuration
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) BasicConfigurator.configure();
        // Any argument at all triggers a run, so the usage text is only reachable by passing
        // nothing.
        if (args.length != 0) new WormBench(args);
        else {
            final String javacmd = "java " + WormBench.class.getName();
            logger.info("Usage:");
            logger.info("\t" + javacmd + " <WormFS-URI> [--(no-)cleanup] [--ro|--rw] <Action>*");
            logger.info("Examples:");
            logger.info("\t" + javacmd + " 'file:///data/test/worm/bench' commit flush write size=10000 create files count=10");
            logger.info("\t" + javacmd + " 'file:///data/test/worm/bench#aggregated=true' \\");
            logger.info("\t\tcommit name=toto flush write size=10000000 create files count=10 \\");
            logger.info("\t\tcommitGeneration name=toto");
            logger.info("\t" + javacmd + " 'cephfs://admin@cluster-1/datadir?key=<SECRET_KEY>&mon_host=cluster-1,cluster-2&log_to_stderr=true#aggregated=true' \\");
            logger.info("\t\tcommit name=toto flush write size=10000000 create files count=10 \\");
            logger.info("\t\tcommitGeneration name=toto \\");
            logger.info("\t\tread size=10000000 open files count=10");
            logger.info("\t" + javacmd + " 'hdfs://namenode.example/datadir#aggregated=true' \\");
            logger.info("\t\tcommit name=toto flush write size=10000000 create files count=10 \\");
            logger.info("\t\tcommitGeneration name=toto \\");
            logger.info("\t\tread size=10000000 open files count=10");
            logger.info("Actions:");
            // The order follows HashMap iteration, so actions are not listed in a fixed or
            // alphabetical order.
            for (Map.Entry<String, Class<Action>> entry : ACTIONS.entrySet()) {
                final String name = entry.getKey();
                final Class<Action> cls = entry.getValue();
                final Name aname = cls.getAnnotation(Name.class);
                final String desc = (aname != null) ? aname.description() : null;
                logger.info(name + ":" + ((desc != null) ? " " + desc : ""));
                // Input and output types come from the same generic lookup used for chaining, so
                // the listing matches what executeCommandLine will accept.
                if (Connectable.class.isAssignableFrom(cls)) logger.info("\tINPUT: " + getTemplateInterfaceClass(cls, Connectable.class).getSimpleName());
                if (ActionResult.class.isAssignableFrom(cls)) logger.info("\tOUTPUT: " + getTemplateInterfaceClass(cls, ActionResult.class).getSimpleName());
                final Parameters params = cls.getAnnotation(Parameters.class);
                if (params == null || params.value() == null || params.value().length == 0) logger.info("\t(no parameters)");
                else {
                    for (final Parameter param : params.value()) {
                        // Each listed parameter must name a public field, or getField throws and
                        // stops the usage output.
                        Field field = cls.getField(param.value());
                        final String fdesc = param.description();
                        logger.info("\t" + param.value() + "=<" + getTypeName(field.getType()) + ">" + ((fdesc != null) ? ":\t" + fdesc : ""));
                    }
                }
            }
        }
    }
}
