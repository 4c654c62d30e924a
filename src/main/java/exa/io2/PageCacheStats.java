package exa.io2;

/**
 * PageCacheStats objects are used to retrieve statistics from a
 * PageCache object. All fields are public and filled by the native
 * part. This structure is not supposed to be create / modified by top
 * level code.
 *
 */
public class PageCacheStats
{
    /** The default constructor does nothing. */

    public PageCacheStats()
    {
    }

    /** Number of vectored files currently active. */
    public long nbFiles = 0;

    /** Total number of lookups. */
    public long nbLookups = 0;

    /** Total number of hits. */
    public long nbHits = 0;

    /** Total number of hits that did not succeed without an additional wait time. */
    public long nbHitsWait = 0;

    /** Total time spent waiting. */
    public long hitsWaitTime = 0;

    /** Total number IO.*/
    public long nbIO = 0;

    /** Total number of faults and hot faults */
    public long nbFaults = 0, nbHotFaults = 0;

    /** Total number written. */
    public long nbWritten = 0;

    /** Size of the cache. */
    public long size = 0;

    /** Current number of free pages in the cache. */
    public long free = 0;

    /** Current number of dirty pages in the cache. */
    public long dirty = 0;

    /** Current number of locked pages in the cache. */
    public long locked = 0;
}
