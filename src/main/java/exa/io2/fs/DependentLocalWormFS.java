/*
 * Local WormFS that stores files like LocalWormFS but forwards listener registration and every
 * commit overload to a main filesystem. Commits and their listeners therefore belong to the main
 * filesystem, not this one.
 */
package exa.io2.fs;

import com.dalvaza.gni.GNI;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;

/**
 * Write-Once-Read-Many (WORM) filesystem
 *
 */
@Deprecated public class DependentLocalWormFS extends LocalWormFS {

	/**
	 * Receives every forwarded call; it is set once in the constructor.
	 */
	private WormFS mainfs;

	static {
		System.loadLibrary(GNI.getLibraryName("exa.io2.fs"));
	}

	DependentLocalWormFS(URI uri, boolean readOnly,WormFS mainfs) throws IOException {
		super(uri, readOnly);
		this.mainfs=mainfs;
	}

	@Override
	public synchronized void addListener(WormFSListener listener) {
		mainfs.addListener(listener);
	}

	@Override
	public synchronized boolean removeListener(WormFSListener listener) {
		return mainfs.removeListener(listener);
	}

	@Override public void commitFiles(WormFSWriter[] files) throws IOException { mainfs.commitFiles(files); }
	@Override public void commitAtom(WormFSAtom atom) throws IOException { mainfs.commitAtom(atom); }
	@Override public void commitAtoms(WormFSAtom[] atoms) throws IOException { mainfs.commitAtoms(atoms); }
	@Override public synchronized void commitAtoms(Collection<? extends WormFSAtom> files) throws IOException { mainfs.commitAtoms(files); }
	@Override public synchronized void commitFiles(Collection<? extends WormFSWriter> files) throws IOException { mainfs.commitFiles(files); }

}
