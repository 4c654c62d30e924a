package com.dalvaza.container;

import java.util.Date;

/** The container item class.
 * Contents are exported as an instance of ContainerItem.
 * This class contains all information about a file that has been stored
 * in a CollectionContainer, along with its actual data. It contains both
 * standard contents such as file names and dates, and instance-specific
 * information that makes it easy to handle contents.
 * <p>
 * See the CollectionContainer documentation as well for a usage example.
 */
public class ContainerItem {
    /** No flag set. */
    public static final int CONTAINER_FLAG_NONE=0;
    /**
     * The flags are single bits and can be combined, e.g. ITEM|EMPTY = 129.
     */
    public static final int CONTAINER_FLAG_ITEM=1;
    public static final int CONTAINER_FLAG_SUBDIR=2;
    /**
     * When EMPTY is set, the example lister does not fetch data for the item.
     */
    public static final int CONTAINER_FLAG_EMPTY=128;
    public static final int CONTAINER_FLAG_PROPERTIES=256;
    public static final int CONTAINER_FLAG_FORCED_ENCODING=512;

    /**
     * A timestamp of 0 means unset and yields null. Each call returns a new Date, so changing it
     * leaves the item unchanged.
     */
    public Date getDate() {
        return (this.timestamp != 0 ? new Date(this.timestamp) : null);
    }

    public String filename; /**
     * The file name attached to a ContainerItem.
     * This is not a direct reference to the source filesystem, which may
     * not even exist, but the original name, possibly modified to comply
     * with the expected format (encoding, etc)
     */

    public char separator; /** The directory separator.
     * This field contains the character used to separate path components
     * in a filesystem-aware container format.
     */
    public String token; /** An instance-specific data token.
     * This may be used to store an arbitrary numeric (or stringable)
     * value with the object.
     * Null, if not set.
     */
    public String identifier; /** A unique identifier for the item.
     * This is an ASCII-safe arbitrary string, usually including the
     * filename and an identifier, to allow a unique definition of
     * the items. Null, if not set.
     */
    public int flags; /** Instance flags.
     * A bitfield of the CONTAINER_FLAG_* values, which may be used
     * to detect emptiness and nesting.
     */
    public String mime; /** The MIME type of the file.
     * This field may be an empty string, but may not always be a reliable
     * source.
     */
    public String charset; /** The declared character set of the file.
     * This field is especially useful for files with no MIME type.
     * Null if not set.
     */
    public long size; /** Size of the entry.
     */
    /* Timestamp of the entry. Do not access directly, use getDate() */
    protected long timestamp;
    /**
     * Stays null until CollectionContainer.fetchElement() fills it.
     */
    public byte[] data; /** Field for raw data.
     * This field can contain the data associated with the ContainerItem.
     * It may be null until filled by CollectionContainer.fetchElement().
     */
    public String[] props; /** The item properties.
     * Optional additional properties, which may be null.
     */
}
