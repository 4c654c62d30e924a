/*
 * Wraps a native write-once file system: nearly every operation is a native method, and the Java
 * side adds overloads that turn EnumSet<Access> flags into ints, collections into arrays and
 * missing buffer sizes into -1. Writers from newFiles are atoms that callers later commit, presync
 * or abort, alone or grouped into named Aggregates. The collection commit methods let registered
 * listeners add extra writers or atoms before the single native commit and notify them afterwards.
 * Path helpers and the highest-numbered-file search are built on list and unlink.
 */
package exa.io2.fs;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

import exa.io2.Access;
import exa.io2.FileRAM;
import exa.io2.PageCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public abstract class WormFS extends GNINativeObject {
	static {
		// Must run before any native method of this class is called, loading the library whose
		// name GNI derives from the package name.
		System.loadLibrary(GNI.getLibraryName("exa.io2.fs"));
	}
	
	private final boolean readOnly;
	/**
	 * Guarded by this object's monitor, since add, remove and both collection commit methods are
	 * synchronized, so a commit iterates a list that those methods cannot change mid-loop.
	 */
	private final List<WormFSListener> listeners = new ArrayList<WormFSListener>();

	protected WormFS() { readOnly = false; }
	protected WormFS(boolean readOnly) { this.readOnly = readOnly; }
	
	/**
	 * Frees the native counterpart through nativeFinalize inherited from GNINativeObject.
	 */
	public void close() {
		nativeFinalize();
	}
	
	@Deprecated
	synchronized public void addListener(WormFSListener listener) { listeners.add(listener); }
	@Deprecated
	synchronized public boolean removeListener(WormFSListener listener) { return listeners.remove(listener); }
	
	public boolean isReadOnly() { return readOnly; }
	
	
	
	// Cleanup
	native public void cleanup(String path);
	public void cleanup() { cleanup(null); }
	
	native public void prune(String pattern) throws IOException;
			
	native public void ensureDeletion(String path);
	public void ensureDeletion() { ensureDeletion((String) null); }
	
	
	
	
	public abstract String debugPath();	
	
	
	
	
	
	
	// New File & New Atom
	private native WormFSWriter[] newFiles(String[] filenames, int accessMode, long buffer) throws IOException;
	
	
	/**
	 * Used by every newFile/newFiles overload that omits the access mode, as DefaultReadFlags is
	 * by the openFile/openFiles overloads.
	 */
	public static final EnumSet<Access> DefaultWriteFlags = EnumSet.of(Access.Write, Access.Sequential, Access.Reset, Access.Create, Access.New, Access.StrictStream);
	public static final EnumSet<Access> DefaultReadFlags = EnumSet.of(Access.Read, Access.Sequential, Access.Moveable);

	/**
	 * Access.toInt packs the flag set into the int the native call takes; overloads without a
	 * buffer pass -1.
	 */
	public WormFSWriter[] newFiles(String[] filenames, EnumSet<Access> accessMode, long buffer) throws IOException {
		return newFiles(filenames, Access.toInt(accessMode), buffer);
	}
	public WormFSWriter[] newFiles(String[] filenames, EnumSet<Access> accessMode) throws IOException { return newFiles(filenames, accessMode, -1); }
	public WormFSWriter[] newFiles(String[] filenames, long buffer) throws IOException { return newFiles(filenames, DefaultWriteFlags, buffer); }
	public WormFSWriter[] newFiles(String[] filenames) throws IOException { return newFiles(filenames, DefaultWriteFlags, -1); }
	
	/**
	 * The returned writers follow the collection's iteration order, since that order fixes the
	 * array passed on.
	 */
	public WormFSWriter[] newFiles(Collection<? extends String> filenames, EnumSet<Access> accessMode, long buffer) throws IOException {
		return newFiles(filenames.toArray(new String[0]), accessMode, buffer);
	}
	public WormFSWriter[] newFiles(Collection<? extends String> filenames, EnumSet<Access> accessMode) throws IOException { return newFiles(filenames, accessMode, -1); }
	public WormFSWriter[] newFiles(Collection<? extends String> filenames, long buffer) throws IOException { return newFiles(filenames, DefaultWriteFlags, buffer); }
	public WormFSWriter[] newFiles(Collection<? extends String> filenames) throws IOException { return newFiles(filenames, DefaultWriteFlags, -1); }
	
	/**
	 * Relies on the native call returning at least one writer for the one-name array and keeps
	 * only element 0.
	 */
	public WormFSWriter newFile(String filename, EnumSet<Access> accessMode, long buffer) throws IOException { return newFiles(new String[]{filename}, accessMode, buffer)[0]; }
	public WormFSWriter newFile(String filename, EnumSet<Access> accessMode) throws IOException { return newFile(filename, accessMode, -1); }
	public WormFSWriter newFile(String filename, long buffer) throws IOException { return newFile(filename, DefaultWriteFlags, buffer); }
	public WormFSWriter newFile(String filename) throws IOException { return newFile(filename, DefaultWriteFlags, -1); }
	
		
	// New Move, Copy & Commit
	native public WormFSAtom moveFile(String src, String dst) throws IOException;
	native public boolean atomicMoveDirectory(String src, String dst) throws IOException;
	native public WormFSAtom copyFile(String src, String dst) throws IOException;
	
	native public void commitFiles(WormFSWriter[] files) throws IOException;
	/**
	 * Null files counts as empty; each listener's extras are appended in registration order,
	 * everything goes to one native commit, and onAfterCommit runs only if that commit did not
	 * throw.
	 */
	synchronized public void commitFiles(Collection<? extends WormFSWriter> files) throws IOException {
		List<WormFSWriter> set = new ArrayList<WormFSWriter>();
		if (files != null)
			set.addAll(files);		
		for (WormFSListener listener : listeners) {
			Collection<? extends WormFSWriter> additionalFiles = listener.onBeforeCommitFiles();
			if (additionalFiles != null)
				set.addAll(additionalFiles);
		}
		commitFiles(set.toArray(new WormFSWriter[0]));
		for (WormFSListener listener : listeners) { listener.onAfterCommit(); }
	}
	
	native public void commitAtom(WormFSAtom files) throws IOException;
	native public void preSyncAtoms(WormFSAtom[] atoms) throws IOException;
	native public void commitAtoms(WormFSAtom[] files) throws IOException;
	/**
	 * Same flow as the writer commit: caller atoms, then listener extras, one native commit, then
	 * onAfterCommit for each listener.
	 */
	synchronized public void commitAtoms(Collection<? extends WormFSAtom> files) throws IOException {
		List<WormFSAtom> set = new ArrayList<WormFSAtom>();
		if (files != null)
			set.addAll(files);
		for (WormFSListener listener : listeners) {
			Collection<? extends WormFSAtom> additionalFiles = listener.onBeforeCommitAtoms();
			if (additionalFiles != null)
				set.addAll(additionalFiles);
		}
		commitAtoms(set.toArray(new WormFSAtom[0]));
		for (WormFSListener listener : listeners) { listener.onAfterCommit(); }
	}
	
	/**
	 * Named group of atoms; the name is what preSyncAggregates returns, while the dependant WormFS
	 * is only stored and queried here.
	 */
	static public class Aggregate {
		public String name;
		protected final List<WormFSAtom> atoms;
		private WormFS dependantWormFS = null;
		
		public Aggregate(String name) {
			this.name = name;
			this.atoms = new ArrayList<WormFSAtom>();
		}
		
		public void addAtom(WormFSAtom atom){
			this.atoms.add(atom);
		}
		
		public void addAtoms(Collection<WormFSAtom> atoms){
			this.atoms.addAll(atoms);
		}

		public boolean isFromDependantWormFS(){
			return this.dependantWormFS != null;
		}
		
		public WormFS getDependantWormFS(){
			return this.dependantWormFS;
		}
		
		public void setDependantWormFS(WormFS dependantWormFS){
			this.dependantWormFS = dependantWormFS;
		}
	}
	
	/**
	 * Names are gathered in iteration order and all atoms go into one native presync; two
	 * aggregates "a" with 2 atoms and "b" with 1 presync 3 atoms and return {"a","b"}.
	 */
	public String[] preSyncAggregates(Collection<Aggregate> aggregates) throws IOException{
		List<WormFSAtom> atoms = new ArrayList<WormFSAtom>();
		int i = 0;
		String[] generations = new String[aggregates.size()];
		
		for(Aggregate genToCommit : aggregates){
			generations[i++] = genToCommit.name;
			atoms.addAll(genToCommit.atoms);
		
		}
		preSyncAtoms(atoms.toArray(new WormFSAtom[0]));
		
		return generations;
	}
	
	/**
	 * Commits through the synchronized collection commitAtoms, so listeners may add atoms, but the
	 * count returned covers only the aggregates' own atoms.
	 */
	public int commitAggregates(Collection<Aggregate> aggregates, String[] preSyncedAggregate) throws IOException{
		List<WormFSAtom> atoms = new ArrayList<WormFSAtom>();
		
		for(Aggregate genToCommit : aggregates){
			atoms.addAll(genToCommit.atoms);
		}
		
		commitAtoms(atoms);
		
		return atoms.size();
	}
	
	// WormFSUtils
	native public void abortFiles(WormFSWriter[] files) throws IOException;
	/**
	 * Routed through the atom abort, which works because writers are atoms.
	 */
	public void abortFiles(Collection<? extends WormFSWriter> files) throws IOException { abortAtoms(files); }
	native public void abortAtoms(WormFSAtom[] files) throws IOException;
	public void abortAtoms(Collection<? extends WormFSAtom> files) throws IOException { abortAtoms(files.toArray(new WormFSAtom[0])); }
		
	// Utils
	public void touch(String[] pathes) throws IOException {
		// Creates each path with the default write flags and commits at once, so the files exist
		// afterwards even though nothing was written.
		commitFiles(newFiles(pathes));
	}
	public void touch(Collection<? extends String> pathes) throws IOException { touch(pathes.toArray(new String[0])); }
	
	
	
	
	
	
	
	// Open File 
	private native WormFSReader[] openFiles(String[] filenames, int accessMode, long buffer) throws IOException;
	public WormFSReader[] openFiles(String[] filenames, EnumSet<Access> accessMode, long buffer) throws IOException { return openFiles(filenames, Access.toInt(accessMode), buffer); }
	public WormFSReader[] openFiles(String[] filenames, EnumSet<Access> accessMode) throws IOException { return openFiles(filenames, accessMode, -1); }
	public WormFSReader[] openFiles(String[] filenames, long buffer) throws IOException { return openFiles(filenames, DefaultReadFlags, buffer); }
	public WormFSReader[] openFiles(String[] filenames) throws IOException { return openFiles(filenames, DefaultReadFlags, -1); }
	
	public WormFSReader[] openFiles(Collection<? extends String> filenames, EnumSet<Access> accessMode) throws IOException { return openFiles(filenames.toArray(new String[0]), accessMode, -1); }
	public WormFSReader[] openFiles(Collection<? extends String> filenames, long buffer) throws IOException { return openFiles(filenames.toArray(new String[0]), DefaultReadFlags, buffer); }
	public WormFSReader[] openFiles(Collection<? extends String> filenames) throws IOException { return openFiles(filenames.toArray(new String[0]), DefaultReadFlags, -1); }
	
	public WormFSReader openFile(String filename, EnumSet<Access> accessMode, long buffer) throws IOException { return openFiles(new String[]{filename}, accessMode, buffer)[0]; }
	public WormFSReader openFile(String filename, EnumSet<Access> accessMode) throws IOException { return openFile(filename, accessMode, -1); }
	public WormFSReader openFile(String filename, long buffer) throws IOException { return openFile(filename, DefaultReadFlags, buffer); }
	public WormFSReader openFile(String filename) throws IOException { return openFile(filename, DefaultReadFlags, -1); }
	
	
	
	
	
	// Open RAM
	private native FileRAM openFileRAM(String filename, int type, boolean lock, boolean forRead, PageCache cache, int advise) throws IOException;
	/**
	 * The type crosses to native as its ordinal, so the order of FileRAM.Types constants is part
	 * of the contract; the shorter overloads use advise 2.
	 */
	public FileRAM openFileRAM(String filename, FileRAM.Types type, boolean lock, boolean forRead, int advise) throws IOException { return openFileRAM(filename, type.ordinal(), lock, forRead, null, advise); }
	public FileRAM openFileRAM(String filename, FileRAM.Types type, boolean lock, boolean forRead) throws IOException { return openFileRAM(filename, type.ordinal(), lock, forRead, null, 2); }
	/**
	 * With a cache, lock and forRead are both false.
	 */
	public FileRAM openFileRAM(String filename, FileRAM.Types type, PageCache cache) throws IOException { return openFileRAM(filename, type.ordinal(), false, false, cache, 2); }
	public FileRAM openFileRAM(String filename, FileRAM.Types type) throws IOException { return openFileRAM(filename, type.ordinal(), false, false, null, 2); }

	
	
	
	
	
	
	
	
	
	
	// Native list
	native public WormFSDEntry[] list(String dir, boolean recurse, boolean meta, boolean follow) throws IOException;
	/**
	 * Defaults are meta true and follow false; list(dir) is non-recursive and list(recurse) passes
	 * a null dir.
	 */
	public WormFSDEntry[] list(String dir, boolean recurse) throws IOException { return list(dir, recurse, true, false); }
	public WormFSDEntry[] list(String dir, boolean recurse, boolean meta) throws IOException { return list(dir, recurse, meta, false); }
	public WormFSDEntry[] list(String dir) throws IOException { return list(dir, false); }
	public WormFSDEntry[] list(boolean recurse) throws IOException { return list(null, recurse); }
		
	native public String[] unlink(String[] pathes, boolean silent) throws IOException;
	public String[] unlink(String[] pathes) throws IOException { return unlink(pathes, false); }
	public String[] unlink(Collection<? extends String> pathes, boolean silent) throws IOException { return unlink(pathes.toArray(new String[0]), silent); }
	public String[] unlink(Collection<? extends String> pathes) throws IOException { return unlink(pathes, false); }
	
	/**
	 * True exactly when the native call returns a one-element array.
	 */
	public boolean unlink(String path, boolean silent) throws IOException { return unlink(new String[]{path}, silent).length == 1; }
	public boolean unlink(String path) throws IOException { return unlink(path, false); }
	
	
	
	
	
	
	
	native public boolean exists(String path);
	native public boolean isDirectory(String path);
	native public boolean isFile(String path);
	native public long size(String path, boolean uncompressed);
	native public long lastModified(String path);
	native public long lastAccessed(String path);
	
	
	
	
	// Stat
	native public WormFSDEntry stat(String path);
	/**
	 * Only entries marked Invalid are refreshed; a null stat leaves the entry untouched, otherwise
	 * every field, path included, is replaced.
	 */
	public void stat(WormFSDEntry entry) {
		if (entry.isInvalid()) {
			WormFSDEntry stat = stat(entry.path);
			if (stat != null)
				entry.copyFrom(stat);
		}
	}
	
	
	
	
	// HighestFile
	static public String basename(String path) {
		// The later of '/' and '\\' wins, so "a/b\\c" gives "c"; no separator returns the path
		// itself and a trailing separator gives "".
		int slash = path.lastIndexOf('/');
		int bslash = path.lastIndexOf('\\');
		if (bslash > slash) slash = bslash;
		if (slash < 0) return path;
		return path.substring(slash+1);
	}
	
	/**
	 * Steps back over a run of separators and cuts before it: "/x/y/z" gives "/x/y", "/x//y" gives
	 * "/x", and "/x" gives "/".
	 */
	static public String dirname(String path) {
		int slash = path.lastIndexOf('/');
		int bslash = path.lastIndexOf('\\');
		if (bslash > slash) slash = bslash;
		while (slash >= 0 && (path.charAt(slash) == '/' || path.charAt(slash) == '\\'))
			slash--;
		if (slash <= 0) return "/";
		return path.substring(0, slash+1);
	}
	
	/**
	 * Yields null when no numbered file exists; with log.3 and log.10 in dir and base "log" it
	 * returns dir + "/log.10".
	 */
	public String highestFile(String dir, String base, boolean rm) throws IOException {
		long i = highestFileNumber(dir, base, rm);
		if (i == -1)
			return null;
		return dir + '/' + base + '.' + i;
	}
	public String highestFile(String dir, String base) throws IOException { return highestFile(dir, base, false); }
	
	/**
	 * Returns the largest numeric suffix or -1; with rm, every other matching file is deleted and
	 * the first file holding the maximum is kept.
	 */
	public long highestFileNumber(String dir, String base, boolean rm) throws IOException {
		long i, max = -1;
		
		// Non-recursive, and only each entry's path is read below.
		WormFSDEntry[] files = list(dir, false, false);
		
		// Sized for the case where every entry matches.
		String[] outdated = rm ? new String[files.length] : null;
		int outdatedLength = 0;
		int maxPos = -1;
		
		// The dot makes base "log" match "log.5" but not "log5" or "logs.5".
		base += '.';
		
		for (WormFSDEntry file : files) {
			String filename = basename(file.path);
			if (filename.startsWith(base)) {
				
				try {
					// Non-numeric suffixes are skipped: from log.1, log.x and log.7 only 1 and 7
					// count.
					i = Long.parseLong(filename.substring(base.length()));
				} catch (NumberFormatException e) {
					continue;	
				}
				
				// Strict comparison keeps the first of equal values, so of log.7 and log.07 the
				// second one is deleted.
				if (i > max){
					max = i;
					// The index where this match is about to be stored in outdated, so it can be
					// skipped when deleting.
					if (rm) maxPos = outdatedLength;
				}
				
				if(rm) {
					outdated[outdatedLength] = file.path;
					outdatedLength++;
				}
					
			}
		}
		
		// One match leaves nothing to delete, and maxPos stays -1 when every suffix is below -1,
		// such as "log.-2", so nothing is deleted then.
		if (rm && outdatedLength > 1 && maxPos >= 0) {  // remove every matching file except the highest one
			String[] toRemove = new String[outdatedLength-1];		// outdated holds the list of all files found
			
			for (int pos = 0, dest = 0; pos < outdatedLength; pos++) {
				if (pos == maxPos)
					continue;
				toRemove[dest] = outdated[pos];
				dest++;
			}
			
			// Deletion errors are swallowed and the maximum is still returned.
			try {
				unlink(toRemove);
			} catch (Exception e) { }
		}
		
		return max;
	}
	public long highestFileNumber(String dir, String base) throws IOException { return highestFileNumber(dir, base, false); }
	
	
	// Hadoop Utils
	@Deprecated
	static public boolean isHDFSSupported() {
		return HDFSWormFS.isSupported();
	}
	
	public abstract boolean isBackedByDFS();
	
	public WormFS getSubWormFS(String subpath) throws IOException {
		// Backslashes become slashes and one leading slash is dropped so the subpath is relative;
		// an empty subpath makes charAt(0) throw.
		subpath = subpath.replace("\\", "/");
		if ('/' == subpath.charAt(0))
			subpath = subpath.substring(1);
		
		return new SubWormFS(this, subpath);
	}
	
}
