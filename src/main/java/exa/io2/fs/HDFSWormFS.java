/*
 * WormFS backend for "hdfs" URIs. Each instance creates its own HDFSProxy and passes it to native
 * init along with the host, port, user info, query options, path and caching parameters.
 * nativeFinalize releases the filesystem first and then the proxy.
 */
package exa.io2.fs;

import com.dalvaza.gni.GNI;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HDFSWormFS extends BaseWormFS {

	public static final String SCHEME = "hdfs";
	private HDFSProxy hdfsProxy;

	public static native boolean isSupported();
	
	static {
		System.loadLibrary(GNI.getLibraryName("exa.io2.fs"));
	}

	HDFSWormFS(URI uri, boolean readOnly, boolean useXMMap, String cachePath, String extraIdentifier, long cacheSize, int sharedMemoryModeFactor, boolean forceFullMappingAcquirePtr) throws IOException {
		super(uri, readOnly);
		// The proxy must exist before init, which receives it.
		hdfsProxy = new HDFSProxy();
		init(uri.getHost(), uri.getPort(), uri.getUserInfo(), getOptionsFromURI(uri), uri.getPath(), readOnly, useXMMap, cachePath, extraIdentifier, cacheSize, sharedMemoryModeFactor, forceFullMappingAcquirePtr, hdfsProxy);
	}

	/**
	 * Flattens the query into alternating key and value entries, adding no defaults.
	 */
	protected String[] getOptionsFromURI(URI uri) {
		Map<String, String> params = parseQuery();
		List<String> options = new ArrayList<String>();
		for(Map.Entry<String,String> entry: params.entrySet()) {
			options.add(entry.getKey());
			options.add(entry.getValue());
		}
		return options.toArray(new String[options.size()]);
	}

	@Override
	public boolean isBackedByDFS() {
		return true;
	}

	private native void init(String host, int port, String userInfo, String[] options, String path, boolean readOnly, boolean useXMMap, String cachePath, String extraIdentifier, long cacheSize, int sharedMemoryModeFactor, boolean forceFullMappingAcquirePtr, HDFSProxy proxy) throws IOException;
	private static native boolean fsExists(String host, int port, String userInfo, String path);

	/**
	 * The URI is split into host, port (-1 if absent), user info and path; the query is not used.
	 */
	public static boolean fsExists(URI uri) {
		return fsExists(uri.getHost(), uri.getPort(), uri.getUserInfo(), uri.getPath());
	}

	@Override
	public void nativeFinalize() {
		super.nativeFinalize();
		hdfsProxy.nativeFinalize();
	}
}
