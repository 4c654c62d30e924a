/*
 * WormFS backend for "memory" URIs whose native instance is keyed by rootPath. Existence checks
 * and process-wide counts of files and opened files are native.
 */
package exa.io2.fs;

import com.dalvaza.gni.GNI;

import java.io.IOException;
import java.net.URI;

public class MemoryWormFS extends BaseWormFS {

	public static final String SCHEME = "memory";

	static {
		System.loadLibrary(GNI.getLibraryName("exa.io2.fs"));
	}

	MemoryWormFS(URI uri, boolean readOnly) throws IOException {
		super(uri, readOnly);
		// Only rootPath is passed, so URIs differing just in user info or query map to the same
		// name.
		init(rootPath, readOnly);
	}

	static boolean fsExists(URI uri) {
		return fsExists(uri.toASCIIString());
	}

	@Override
	public boolean isBackedByDFS() {
		return false;
	}

	private static native boolean fsExists(String uri);
	public static native long numberOfFiles();
	public static native long numberOfOpenedFiles();

	private native void init(String path, boolean readOnly) throws IOException;
}
