/*
 * Sums atom sizes for callers and exposes a native prepareCommit for a single atom.
 */
package exa.io2.fs;

import org.apache.log4j.Logger;

public class WormFSAtomHelper {
	static native public WormFSWriter[] prepareCommit(WormFSAtom atom);
	
	/**
	 * Only WormFSWriter atoms count, through tell(); nulls, other types and sizes of zero or below
	 * add nothing, so a writer at 100, a null and a writer failing with -1 sum to 100.
	 */
	static public long getSize(WormFSAtom... atoms) {
		long size, totalSize = 0;
		
		if (atoms != null) {
			for (WormFSAtom a : atoms) {
				size = -1;
				
				if (a != null) {
					if (a instanceof WormFSWriter) {
						size = ((WormFSWriter) a).tell();
						if (size < 0)
							logger.debug("failed to retrieve size of " + ((WormFSWriter) a).getPath());
					} else {
						logger.debug("getSize() on " + a.getClass().getName() + " is not implemented");
					}
				}
				
				if (size > 0)
					totalSize += size;
			}
		}
		return totalSize;
	}
	
	
	static private final Logger logger = Logger.getLogger("atom.helper");
}
