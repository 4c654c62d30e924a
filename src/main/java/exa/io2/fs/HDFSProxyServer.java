/*
 * Entry point that reads two integer file descriptors from its arguments, initialises the native
 * server with them, then calls nativeFinalize before main ends.
 */
package exa.io2.fs;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

public class HDFSProxyServer extends GNINativeObject {
	static {
		System.loadLibrary(GNI.getLibraryName("exa.io2.fs"));
	}

	private HDFSProxyServer(int infd, int outfd) {
		initNative(infd, outfd);
	}

	private native void initNative(int infd, int outfd);

	public static void main(String[] args) {
		int infd = Integer.parseInt(args[0]);
		int outfd = Integer.parseInt(args[1]);
		HDFSProxyServer server = new HDFSProxyServer(infd, outfd);
		server.nativeFinalize();
	}
}
