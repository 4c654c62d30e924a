package exa.io2.fs;

import java.util.Collection;

/**
 * @deprecated May cause bugs when used with the local wormfs implementation and multiple commitFiles calls
 * thats why is deprecated (WormFS elements submitted to those listeners are add before the file to the directory serialization).
 */
@Deprecated
public interface WormFSListener {
  /**
   * Called when WormFSWriter commit files.
   * The WormFSWriter list is assumed to be closed, so the listener should not attempt to modify the WormFSWriter.
   * @return a list of new WormFSWriter objects that must be included in the parent commitFiles.
   * null or empty list is allowed.
   */
  Collection<? extends WormFSWriter> onBeforeCommitFiles();

  /**
   * Called when WormFSAtom commit files.
   * The WormFSAtom list is assumed to be closed, so the listener should not attempt to modify the WormFSAtom.
   * @return a list of new WormFSAtom objects that must be included in the parent commitFiles.
   * null or empty list is allowed.
   */
  Collection<? extends WormFSAtom> onBeforeCommitAtoms();

  /**
   * Called right after WormFS parent commit. Can be usefull if the listener needs to include data
   * that just has been committed.
   * The WormFS must be considered as "closed" at this point.
   */
  void onAfterCommit();
}
