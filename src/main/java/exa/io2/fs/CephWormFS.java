/*
 * WormFS backend for "cephfs" URIs that loads the native library when the class is initialised.
 * The constructor passes the URI's user name, options derived from the query and user info, the
 * path and the read-only flag to the native backend. A static check reports whether that backend
 * is available.
 */
package exa.io2.fs;

import com.dalvaza.gni.GNI;

import exa.io2.fs.ceph.NativeBackend;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CephWormFS extends BaseWormFS {

	public static final String SCHEME = "cephfs";

	static {
		System.loadLibrary(GNI.getLibraryName("exa.io2.fs"));
	}

	CephWormFS(URI uri, boolean readOnly) throws IOException {
		super(uri, readOnly);
		// The user name is null when the URI has no user info.
		NativeBackend.initWormFS(this,
			parseUserInfo()[0],
			getOptionsFromURI(uri),
			uri.getPath(),
			readOnly);
	}

	/**
	 * A LinkageError from the native check is reported as unsupported instead of being thrown.
	 */
	public static boolean isSupported() {
		try {
			return NativeBackend.isSupported();
		} catch (LinkageError le) {
			return false;
		}
	}

	@Override
	public boolean isBackedByDFS() {
		return true;
	}

	/**
	 * Opens a temporary filesystem at "/" with the same user, host and query, checks the path
	 * there, and always closes it; an IOException gives false.
	 */
	static boolean fsExists(URI uri) {
		if (!isSupported()) {
			throw new RuntimeException("Ceph WormFS is not supported");
		}
		try {
			String path = uri.getPath();			
			URI rootUri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), "/", uri.getQuery(), uri.getFragment());
			CephWormFS fs = new CephWormFS(rootUri, false);
			try {
				return fs.exists(path);
			} finally {
				fs.close();
			}
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			return false;
		}
	}


	private static void putIfNotThere(Map<String,String> params, String key, String value) {
		if(!params.containsKey(key)) {
			params.put(key, value);
		}
	}

	// Convert the uri options to ceph native options
	protected String[] getOptionsFromURI(URI uri) {
		Map<String,String> params = parseQuery();

		// The URI host is the default monitor host
		String host = uri.getHost();
		putIfNotThere(params,"mon_host", host);

		// The password part of the user info is used as the key
		String[] lp = parseUserInfo();
		if(lp[1] != null)
			putIfNotThere(params, "key", lp[1]);

		// Build params from the remaining parts
		List<String> options = new ArrayList<String>();
		for(Map.Entry<String,String> entry:params.entrySet()) {
			options.add(entry.getKey());
			options.add(entry.getValue());
		}
		return options.toArray(new String[options.size()]);
	}
}
