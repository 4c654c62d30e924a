package exa.io2;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FastLZNativeCodeLoader {
	private static final Log LOG = 
			LogFactory.getLog(LCSNativeCodeLoader.class.getName());
	
	private static boolean nativeCodeLoaded = false;

	static {
		// Try to load native FastLZ library and set fallback flag appropriately
		try {
			// A missing library is only logged as a warning. Callers must check isNativeCodeLoaded
			// before relying on native FastLZ code.
			System.loadLibrary("jniexaio2");
			nativeCodeLoaded = true;
		} catch (UnsatisfiedLinkError ex) {
			LOG.warn("FastLZ native library is not available");
		}
	}

	/**
	 * Check if native FastLZ library is loaded.
	 * 
	 * @return <code>true</code> if native FastLZ is loaded; 
	 *         else <code>false</code>
	 */
	public static boolean isNativeCodeLoaded() {
		return nativeCodeLoaded;
	}
}
