/*
 * Builds a command line from this JVM's java executable followed by its input arguments and passes
 * it, with the executable path, to native initialisation.
 */
package exa.io2.fs;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

public class HDFSProxy extends GNINativeObject {
	static {
		System.loadLibrary(GNI.getLibraryName("exa.io2.fs"));
	}

	public HDFSProxy() {
		String javaHome = System.getProperty("java.home");
		String javaPath = javaHome + "/bin/java";
		// These are JVM options rather than main arguments, so the command list repeats this JVM's
		// settings.
		List<String> jvmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
		List<String> serverArgs = new ArrayList<String>();
		serverArgs.add(javaPath);
		for(String arg: jvmArgs) {
			serverArgs.add(arg);
		}
		String [] options = serverArgs.toArray(new String[serverArgs.size()]);
		initNative(javaPath, options);
	}

	private native void initNative(String javaPath, String [] options);
}
