/*
 * WormFS backend for "file" URIs that initialises native code with the local path, the read-only
 * flag and an optional direct-I/O mode, which is off by default.
 */
package exa.io2.fs;

import com.dalvaza.gni.GNI;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;

public class LocalWormFS extends BaseWormFS {

	public static final String SCHEME = "file";

	static {
		System.loadLibrary(GNI.getLibraryName("exa.io2.fs"));
	}

	LocalWormFS(URI uri, boolean readOnly) throws IOException {
		this(uri, readOnly, false);
	}

	LocalWormFS(URI uri, boolean readOnly, boolean enableDirectio) throws IOException {
		super(uri, readOnly);
		init(windowsFix(uri.getPath()), readOnly, enableDirectio);
	}

	@Override
	public boolean isBackedByDFS() {
		return false;
	}

	/**
	 * "/C:/data" becomes "C:/data", while "/home/x" stays unchanged.
	 */
	private static String windowsFix(String path) {
		if(path.matches("^/[a-zA-Z]:/.*")) {
			// Windows lets you specify a URI like file:///C:/blabla
			return path.substring(1);
		}
		return path;
	}

	static boolean fsExists(URI uri) {
		// Checks the path on disk directly; Paths.get requires an absolute file URI.
		return Paths.get(uri).toFile().exists();
	}

	private native void init(String path, boolean readOnly, boolean directio) throws IOException;
}
