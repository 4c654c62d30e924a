/*
 * Sorts records with native code and a background thread. Records written into a
 * SorterMergerProcessor are drained by that thread into numbered run files under target/sort. When
 * input ends, the runs are reopened and merged into target/merged or into the stream given at
 * construction. The order is acquireInput, then pushing records into the processor (by default
 * through the native sort reading the stored input stream), then releaseInput; the sort methods do
 * all three.
 */
package exa.io2.atom;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

import exa.io2.Access;
import exa.io2.Comparator;
import exa.io2.Compression;
import exa.io2.fs.WormFS;
import exa.io2.fs.WormFSAtom;

import java.util.EnumSet;

import org.apache.log4j.Logger;

public class SorterMerger
{
  private static final Logger logger = Logger.getLogger("exa.io2.atom.sortermerger");
  public SorterMerger(WormFS pfs, String ptarget, Comparator cmp, int bufferSize)
  {
      this(pfs, ptarget, null, cmp, bufferSize);
  }
  public SorterMerger(WormFS pfs, String ptarget, FPOStream ostream, Comparator cmp, int bufferSize)
  {
      fs = pfs;
      target = ptarget;
      this.ostream = ostream;
      comparator = cmp;
      this.bufferSize = bufferSize;
  }

  public final native void sort(FPIStream input, SorterMergerProcessor processor);

  public void setFileBuffers(long runsReadBufferSize, long runsWriteBufferSize)
  {
      this.runsReadBufferSize = runsReadBufferSize;
      this.runsWriteBufferSize = runsWriteBufferSize;
  }
  public final void sort(FPIStream istream, Compression compression, boolean uniq) throws Exception
  {
      is = istream;
      // pushSort reads the input stream from the field set above.
      sort(compression, uniq);
  }
  public final void sort(FPIStream istream, boolean uniq) throws Exception {sort(istream, Compression.None, uniq);}
  public final void sort(Compression compression, boolean uniq) throws Exception
  {
      // On failure the processor is cleaned up here and the error rethrown; on success
      // releaseInput does its own cleanup in its finally block.
      SorterMergerProcessor input = acquireInput(compression, uniq);
      try {
        pushSort(input);
      } catch (Exception ex) {
        _cleanupInput(input);
        throw ex;
      }
      releaseInput(input);
  }
  public final void sort(Compression compression) throws Exception {sort(compression, false);}
  public final void sort(boolean uniq) throws Exception {sort(Compression.None, uniq);}
  public final void sort() throws Exception {sort(Compression.None);}
  /**
   * Protected and not final, so a subclass can feed records another way; the default passes the
   * stored stream to the native sort.
   */
  protected void pushSort(SorterMergerProcessor input) throws Exception {sort(is, input);}

  public final SorterMergerProcessor acquireInput(Compression compression, boolean uniq) throws Exception
  {
    // Initialize processor
    SorterMergerProcessor input = new SorterMergerProcessor(compression, uniq);
    try {
      // If starting the thread fails, the native processor is torn down before the error
      // propagates.
      input.startFetcher();
      return input;
    } catch (Exception ex) {
      _cleanupInput(input);
      throw ex;
    }
  }
  public final SorterMergerProcessor acquireInput(Compression compression) throws Exception {return acquireInput(compression, false);}
  public final SorterMergerProcessor acquireInput() throws Exception {return acquireInput(Compression.None);}

  public final void releaseInput(SorterMergerProcessor input) throws Exception
  {
    try {
      // finish is called only while the fetch thread is alive. stopFetcher then joins it and
      // rethrows any stored error, so merging starts only after every run file is committed and
      // run holds its final count.
      if (input.isFetcherAlive())
        input.finish();
      input.stopFetcher();

      if (ostream == null)
      {
        // The merged file uses the runs' compression and is committed once written.
        WFSOStream of = FPOStream.build(fs, target+"/merged", EnumSet.of(Access.Create, Access.Write, Access.Sequential), runsWriteBufferSize, input.getCompression());
        input.merge(of);
        fs.commitAtoms(new WormFSAtom[]{of});
      }
      else
      {
        input.merge(ostream);
        ostream.flush();
      }
    } finally {
      _cleanupInput(input);
    }
  }
  private void _cleanupInput(SorterMergerProcessor input) throws Exception
  {
    if (input.isFetcherAlive())
      input.finish();
    input.stopFetcher();
    input.destroy();
  }

  // Internal class for reading sorter data
  // and sorting it
  // Generates N streams that must be merged
  public final class SorterMergerProcessor extends FPOStream
  {
    SorterMergerOutput fetcher;
    /**
     * Count of run files created so far; the fetch thread increments it, and merge reads it only
     * after the join in stopFetcher.
     */
    private int run;
    private Compression compression;
    private Exception fetchError;
    private SorterMergerProcessor(Compression c, boolean uniq) {
      compression = c;
      init(comparator.comparator, bufferSize, uniq);
    }
    private native void init(GNINativeObject comparator, int bufferSize, boolean uniq);
    public native void finish();
    public void destroy() {nativeFinalize();}

    public Compression getCompression() {return compression;}
    public native boolean fetch(FPOStream streams);
    public void merge(FPOStream writer) throws Exception
    {
      // Opens run.0 through run.(run-1) with the compression they were written with.
      FPIStream []readers = new FPIStream[run];
      for(int i=0; i<run; ++i)
        readers[i] = FPIStream.build(fs, target + "/sort/run."+i, EnumSet.of(Access.Read, Access.Sequential), runsReadBufferSize, compression);
      merge(readers, writer);
      for(FPIStream reader: readers)
        reader.close();
    }
    private native void merge(FPIStream []readers, FPOStream writer);
    final class SorterMergerOutput extends Thread
    {
      @Override public void run() {
        // Errors are logged and kept in fetchError for stopFetcher to rethrow, and the native side
        // is told to stop.
        try {
        while (true)
          {
            // The name uses run before the increment, so the first pass writes run.0 and leaves
            // run at 1. A file is created and committed even on the pass whose fetch returns
            // false, so merge finds files 0 to run-1.
            WFSOStream writer = FPOStream.build(fs, target + "/sort/run."+run++, EnumSet.of(Access.Create, Access.Write, Access.Sequential), runsWriteBufferSize, compression);
            try {
            if (!fetch(writer))
              break;
            } finally {fs.commitAtoms(new WormFSAtom[]{writer});}
          }
        } catch (Exception ex) {logger.error("SorterMergerOutput error", ex); fetchError = ex; SorterMergerProcessor.this.stop();}
      }
    }
    public void startFetcher() {
      if (fetcher == null) {
        fetcher = new SorterMergerOutput();
        fetcher.start();
      }
    }
    public boolean isFetcherAlive() {
      return (fetcher != null && fetcher.isAlive());
    }
    public void stopFetcher() throws Exception {
      if (fetcher != null) {
        fetcher.join();
        fetcher = null;
        if (fetchError != null)
          throw fetchError;
      }
    }
    private native void stop();
  };

  static {
      System.loadLibrary(GNI.getLibraryName("exa.io2.atom"));
  }

  WormFS fs;
  String target;
  FPOStream ostream;
  Comparator comparator;
  int bufferSize;
  FPIStream is;
  /**
   * -1 is passed as the run files' read and write buffer size until setFileBuffers changes it.
   */
  long runsReadBufferSize=-1;
  long runsWriteBufferSize=-1;
}
