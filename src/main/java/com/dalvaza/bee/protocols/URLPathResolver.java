package com.dalvaza.bee.protocols;

import exa.io2.fs.HDFSWormFS;
import exa.io2.fs.WormFSFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;

/**
 * A utility class that assembles several resolvers for different kinds of paths
 * (local folders, files and WormFS backends such as HDFS, memory and Ceph).
 *
 */
public class URLPathResolver {

	protected static Logger logger = Logger.getLogger("urlpathresolver");

	/** Deprecated. Resolves the given URL into an absolute file path. */
	@Deprecated
	public static String getPath(URL url) throws URISyntaxException, IOException {
		// Only PathSearchURLConnection gets search-path resolution. Any other URL must convert to
		// a file URI, or the File constructor throws.
		URLConnection conn=url.openConnection();
		if (conn instanceof PathSearchURLConnection) {
			return ((PathSearchURLConnection)conn).getRealPath(); 
		}
		return new File(url.toURI()).getAbsolutePath();
	}

	public static class ReleasablePath {
		public File path;
		/**
		 * Holds the protocol name, not the handler object, and is null for direct paths.
		 */
		String handler;
	}

	/** Resolves the given path URL into a file for writing. If the URL is an absolute path, it is returned as is.
	 * The URL format is "protocol://URL"
	 * @param url - The URL to resolve (protocol://URL)
	 * @return the resolved file
	 * @throws FileNotFoundException - if the protocol is unknown or not writable, or the file cannot be located.
	 */
	public static File resolvePathRW(String url) throws FileNotFoundException {
		ParsedURL parsed = parseURL(url);
		// Direct paths skip the writability check and are not checked for existence.
		if (parsed.directPath!=null) return new File(parsed.directPath);
		Handler h=handlers.get(parsed.protocol);
		if (h==null) {
			throw new FileNotFoundException("Unrecognized protocol: "+parsed.protocol);
		} else if (!h.isWritable()) {
			throw new FileNotFoundException("Cannot write on protocol "+parsed.protocol+" for URL "+url);
		} else {
			return h.resolvePath(parsed.path);
		}	
	}
	
	public static String resolveWormFSPathRW(String url) throws FileNotFoundException {
		ParsedURL parsed = parseURL(url);
		if (parsed.directPath!=null) return parsed.directPath;
		Handler h=handlers.get(parsed.protocol);
		if (h==null) {
			throw new FileNotFoundException("Unrecognized protocol: "+parsed.protocol);
		} else if (!h.isWritable()) {
			throw new FileNotFoundException("Cannot write on protocol "+parsed.protocol+" for URL "+url);
		} else {
			return h.resolveWormFSURL(url, parsed.path);
		}	
	}

	/** Resolves the given path URL into an existing file. If the URL is an absolute path, it is returned as is.
	 * The URL format is "protocol://URL"
	 * @param url - The URL to resolve (protocol://URL)
	 * @return the resolved file
	 * @throws FileNotFoundException - if the protocol is unknown, or the file cannot be located or does not exist.
	 */
	public static File resolvePathRO(String url) throws FileNotFoundException {
		ParsedURL parsed = parseURL(url);
		if (parsed.directPath!=null) {
			File ret=new File(parsed.directPath);
			if (!ret.exists()) {
				throw new FileNotFoundException("File target "+parsed.directPath+" does not exist");
			}
			return ret;
		}
		if (!handlers.containsKey(parsed.protocol)) {
			throw new FileNotFoundException("Unrecognized protocol: "+parsed.protocol);
		} else {
			// This goes through resolvePath, so WormFS protocols throw
			// UnsupportedOperationException here rather than FileNotFoundException.
			File ret=handlers.get(parsed.protocol).resolvePath(parsed.path);
			if (!ret.exists()) throw new FileNotFoundException("URL target "+ret+" does not exist");
			return ret;
		}	
	}
	
	public static String resolveWormFSPathRO(String url) throws FileNotFoundException {
		ParsedURL parsed = parseURL(url);
		if (parsed.directPath!=null) {
			File ret=new File(parsed.directPath);
			if (!ret.exists()) {
				throw new FileNotFoundException("File target "+parsed.directPath+" does not exist");
			}
			return parsed.directPath;
		}
		Handler h=handlers.get(parsed.protocol);
		if (h == null) {
			throw new FileNotFoundException("Unrecognized protocol: "+parsed.protocol);
		} else if (!h.exists(url, parsed.path)) {
			throw new FileNotFoundException("URL target "+url+" does not exist");
		} else {
			return h.resolveWormFSURL(url, parsed.path);
		}	
	}
	
	public static ReleasablePath acquirePathRO(String url) throws FileNotFoundException {
		ParsedURL parsed = parseURL(url);
		if (parsed.directPath!=null) {
			ReleasablePath r=new ReleasablePath();
			r.path=new File(parsed.directPath);
			if (!r.path.exists()) {
				throw new FileNotFoundException("File target "+parsed.directPath+" does not exist");
			}
			return r;
		}
		if (!handlers.containsKey(parsed.protocol)) {
			throw new FileNotFoundException("Unrecognized protocol: "+parsed.protocol);
		} else {
			ReleasablePath releasable=handlers.get(parsed.protocol).acquirePath(parsed.path);
			if (!releasable.path.exists()) throw new FileNotFoundException("URL target "+releasable.path+" does not exist");
			// Only handler-resolved paths record their protocol. Direct paths keep a null handler,
			// so releasing them does nothing.
			releasable.handler=parsed.protocol;
			return releasable;
		}	
	}
	
	public static void releasePathRO(ReleasablePath path) throws IOException {
		if (path.handler==null) return;
		// The handler is looked up by protocol name at release time. If the protocol was
		// re-registered since acquisition, the new handler does the release.
		handlers.get(path.handler).releasePath(path);
	}
	
	public static void releasePathROQuietly(ReleasablePath path) {
		if (path!=null) {
			if (path.handler==null) return;
			try {
				handlers.get(path.handler).releasePath(path);
			} catch(IOException e) {
				logger.debug("Could not release path "+(path.path!=null?path.path.getAbsoluteFile():""),e);
			}
		}
	}

	static class ParsedURL {
		String protocol;
		String path;
		String directPath;
	}
	
	private static ParsedURL parseURL(String url) throws FileNotFoundException {
		ParsedURL parsed=new ParsedURL();
		String [] chunks=url.trim().split(":\\/\\/");
		if (chunks.length<2) {
			// Without "://" the input must be an absolute path. It is then kept untrimmed and
			// bypasses all handlers.
			if (new File(url).isAbsolute()) {
				parsed.directPath=url;
				return parsed;
			}
			throw new FileNotFoundException("URL "+url+" does not contain :// and does not look like an absolute path");
		} else {
			parsed.protocol=chunks[0];
			parsed.path=chunks[1];
		}
		return parsed;
	}

	public static abstract class Handler {

		/** Resolves the effective path. Only works for handlers that store data locally
		 * Note: This method is also deliberately used to "try" the availability of files
		 *  that can be missing
		 * @param path - The "path" part of the URL to resolve.
		 * @return The file of the resource
		 * @throws FileNotFoundException 
		 */
		public abstract File resolvePath(String path) throws FileNotFoundException;

		public boolean exists(String url, String path) {
			throw new NotImplementedException();
		}
				
		/** Resolves the effective path. Only works for handlers that store data remotely.
		 * Note: This method is also deliberately used to "try" the availability of files
		 *  that can be missing
		 * @param url - The URL to resolve.
		 * @param parsedPath - The "path" part of the URL to resolve.
		 * @return The URI of the resource (typically the input url).
		 * @throws FileNotFoundException 
		 */
		public String resolveWormFSURL(String url, String parsedPath) throws FileNotFoundException {
			throw new NotImplementedException();
		}

		/** Resolves the effective path. Only works for handlers that store data locally.
		 * Note: This method is also deliberately used to "try" the availability of files
		 *  that can be missing
		 * @param path - The "path" part of the URL to resolve.
		 * @return The file of the resource
		 * @throws FileNotFoundException 
		 */
		public ReleasablePath acquirePath(String path) throws FileNotFoundException {
			// The default acquisition just wraps resolvePath, and the matching default releasePath
			// does nothing.
			ReleasablePath r=new ReleasablePath();
			r.path=resolvePath(path);
			return r;
		}

		public void releasePath(ReleasablePath path) throws IOException {}

		public boolean isWritable() {
			return false;
		}


	}

	public static class FileHandler extends Handler {
		@Override public File resolvePath(String path) {
			return new File(path);
		}
		@Override
		public boolean isWritable() {
			return true;
		}
		
		@Override public boolean exists(String url, String path) {
			return resolvePath(path).exists();
		}
		
		@Override
		public String resolveWormFSURL(String url, String parsedPath) throws FileNotFoundException {
			return resolvePath(parsedPath).getAbsolutePath();
		}
		
	}

	public static class WormFSHandler extends Handler {
		private final String backend;
		private final boolean supported;
		public WormFSHandler(String backend, boolean supported) {
			this.backend = backend;
			this.supported = supported;
		}
		@Override public boolean isWritable() {
			return true;
		}
		@Override public File resolvePath(String path) {
			throw new UnsupportedOperationException("unsupported method for WormFS URI");
		}
		
		@Override
		public String resolveWormFSURL(String url, String parsedPath) throws FileNotFoundException {
			if (!supported)
				throw new UnsupportedOperationException(backend+ " is not supported on your installation, cannot resolve URI '"+url+"'");
			// WormFS URLs are passed through unchanged; only the support flag is checked.
			return url;
		}
		
		@Override
		public boolean exists(String url, String path) {
			if (!supported)
				throw new UnsupportedOperationException(backend+ " is not supported on your installation, cannot resolve URI '"+url+"'");
			return WormFSFactory.exists(url);
		}

	}

	public static class SingleFolderEnvVarHandler extends Handler {
		String envVar;
		File root;
		public SingleFolderEnvVarHandler(String envVar) {
			this.envVar=envVar;
			// The variable is read only once, so later changes to the environment are not seen.
			// The error message in resolvePath reads it again.
			String envVal=System.getenv(envVar);
			if (envVal!=null) {
				root=new File(envVal);
			}
		}
		@Override public boolean isWritable() {
			return true;
		}
		@Override public File resolvePath(String path) throws FileNotFoundException {
			// The root's existence is rechecked on every call, but a missing target file is not an
			// error here.
			if (root==null || !root.exists()) throw new FileNotFoundException("No valid root folder in "+envVar+": "+System.getenv(envVar));
			return new File(root,path);
		}
		
		@Override public String resolveWormFSURL(String url, String parsedPath) throws FileNotFoundException {
			return resolvePath(parsedPath).getAbsolutePath();
		}
		
		@Override public boolean exists(String url, String path) {
			try {
				return resolvePath(path).exists();
			} catch (FileNotFoundException e) {
				// A missing root or file is reported as false after printing the trace, instead of
				// propagating.
				e.printStackTrace();
			}
			return false;
		}
	}
	public static class MultiFolderEnvVarHandler extends Handler {
		String envVar;
		public MultiFolderEnvVarHandler(String envVar) {
			this.envVar=envVar;
			String envVal=System.getenv(envVar);
			if (envVal!=null) {
				String [] pathComponents=envVal.split(File.pathSeparator);
				for (String s:pathComponents) {
					File f=new File(s);
					// Entries that do not exist at construction are dropped. The remaining order
					// decides which root wins in resolvePath.
					if (f.exists()) roots.add(f);
				}
			}
		}

		List<File> roots=new ArrayList<File>();

		@Override public File resolvePath(String path) throws FileNotFoundException {
			if (roots.size()==0) throw new FileNotFoundException("No valid root folder in "+envVar+": "+System.getenv(envVar));
			for (File f:roots) {
				File candidate=new File(f,path);
				if (candidate.exists()) return candidate;
			}
			throw new FileNotFoundException("No path matching "+path+" found in "+envVar+": "+System.getenv(envVar));
		}
		
		@Override public String resolveWormFSURL(String url, String parsedPath) throws FileNotFoundException {
			return resolvePath(parsedPath).getAbsolutePath();
		}
		
		@Override public boolean exists(String url, String path) {
			try {
				return resolvePath(path).exists();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return false;
		}
	}




	public static void registerHandler(String protocol, Handler h) {
		handlers.put(protocol, h);
	}

	/**
	 * The map is synchronized per call. Iterating its key set still needs the explicit lock taken
	 * in getHandledProtocols.
	 */
	private static final Map<String,Handler> handlers=Collections.synchronizedMap(new HashMap<String, URLPathResolver.Handler>());

	static {
		registerHandler("data", new SingleFolderEnvVarHandler("NGDATADIR"));
		registerHandler("resource", new MultiFolderEnvVarHandler("NGRESOURCEPATH"));
		registerHandler("config", new SingleFolderEnvVarHandler("NGCONFIGDIR"));
		registerHandler("kit", new SingleFolderEnvVarHandler("NGINSTALLDIR"));
		registerHandler("run", new SingleFolderEnvVarHandler("NGRUNDIR"));
		registerHandler("file", new FileHandler());
		// HDFS availability is fixed when the class loads. Memory and Ceph are always marked
		// supported.
		registerHandler("hdfs", new WormFSHandler("HDFS", HDFSWormFS.isSupported()));
		registerHandler("memory", new WormFSHandler("Memory", true));
		registerHandler("cephfs", new WormFSHandler("Ceph", true));
	}

	public static Set<String>  getHandledProtocols() {
		synchronized (handlers) {
			// Return a copy so callers never iterate the live key set.
			return new HashSet<String>(handlers.keySet());			
		}
	}

}
