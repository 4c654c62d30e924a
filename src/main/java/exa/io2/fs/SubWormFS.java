/*
 * A WormFS whose native state is a subpath inside another WormFS; the DFS flag comes from the
 * enclosing filesystem.
 */
package exa.io2.fs;

import java.io.IOException;

/**
 * Virtual FS inside another filesystem.
 */
public class SubWormFS extends WormFS {

	private final WormFS rootFS;
	private final String subpath;
	
	SubWormFS(WormFS rootFS, String subpath) throws IOException {
		// Native init runs first, so a failure leaves no object.
		init(rootFS, subpath);
		this.rootFS = rootFS;
		this.subpath = subpath;
	}
	
	@Override
	public String debugPath() {
		return rootFS.debugPath() + subpath;
	}

	public WormFS getParent() { return rootFS; }

	@Override
	public boolean isBackedByDFS() {
		return rootFS.isBackedByDFS();
	}

	/**
	 * Follows parents through nested SubWormFS, so Sub(Sub(local)) returns local.
	 */
	public WormFS getRoot() {
		WormFS fs = getParent();
		while (fs != null && (fs instanceof SubWormFS)) {
			fs = SubWormFS.class.cast(fs).getParent();
		}
		return fs;
	}

	public String getSubPath() { return subpath; }

	private native void init(WormFS rootFS, String subpath) throws IOException;

}
