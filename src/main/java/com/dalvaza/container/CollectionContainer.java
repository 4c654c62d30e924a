package com.dalvaza.container;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIObject;

import java.io.Closeable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** The CollectionContainer class.
 *
 * CollectionContainer implements direct access to the file contents of container formats;
 * such as ZIP or RAR files, or OS-native archive formats (CPIO).
 *
 * The class extends both the Enumeration and Iterable interfaces,
 * as it provides directory-like access to contents.
 * <p>
 * The returned 'ContainerItem' objects can be commented and modified
 * to personnalize their meaning, or to make them unique (by adding unique
 * identifiers).
 * <p>
 * An example use case of the CollectionContainer class is shown in the
 * following sample code:
 * <p>
 * <pre>
 *      ByteBuffer b=ByteBuffer.fromFile("example.zip");
 *      CollectionContainer c=null;
 *      try
 *      {
 *              c=new CollectionContainer(new ContainerInput(b));
 *              Iterator ci=c.iterator();
 *              while(ci.hasNext())
 *              {
 *                      ContainerItem ce=(ContainerItem)ci.next();
 *                      System.out.println("Found: "+ce.filename+"\t"+ce.size+"\t"+ce.data.length+"\n");
 *              }
 *      }
 *      catch(IllegalArgumentException e)
 *      {
 *              System.err.println("Error + "+e);
 *      }
 *      finally
 *      {
 *              c.close();
 *              b.destroy();
 *      }
 * </pre>
 */

/* *** Implementation notes ***
*
* The CollectionContainer instances are connected to native objects,
* which use various native allocation methods (typically, malloc),
* or that may hold external resources (typically open files).
*
* Thus, after use, and in order to ensure that resources are released,
* the close() method should be called. This is not a constraint on user
* code, as the finalize method also does it, but this may release
* the resources much later than you expect.
*/

public class CollectionContainer extends GNIObject implements Iterable<ContainerItem>, Iterator<ContainerItem>, Enumeration<ContainerItem>, Closeable {
    static {
        // Loads the native library once per class, before any native method here can be bound.
        // ContainerInput loads the same library.
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.container"));
    }

    /** Create a new CollectionContainer from a ContainerInput stream.
     *
     * @param input a valid ContainerInput object.
     * @throws IllegalArgumentException if the stream is invalid.
     */
    public CollectionContainer(ContainerInput input,String file,String mime) throws IllegalArgumentException {
        // Every public constructor ends here. init binds this object to native state and throws
        // IllegalArgumentException when the input cannot be opened.
        this.init(input,file, mime);
    }

    /** Create a new CollectionContainer from a ContainerInput stream.
     * This is a convenience constructor for the three-argument version.
     * If you need to use the mime type argument, please use the three-arguments
     * constructor.
     *
     * @param input a valid ContainerInput instance.
     * @throws IllegalArgumentException if the stream is invalid.
     */
    public CollectionContainer(ContainerInput input) throws IllegalArgumentException {
        this(input, null, null);
    }


    /** Create a new CollectionContainer from a ContainerInput stream.
     * This is a convenience constructor for the three-argument version.
     *
     * @param input a valid ContainerInput instance.
     * @param file A file name associated with the stream.
     * @throws IllegalArgumentException if the stream is invalid.
     */
    public CollectionContainer(ContainerInput input, String file) throws IllegalArgumentException {
        this(input, file, null);
    }

    /** Check whether a mime type is supported.
     * @param mime The mime type, or null to search by filename.
     * @param filename A fileename associated to the supported type, or null to search by mime type.
     * @return true if the mime type is supported.
     */

    public static native boolean isMimeSupported(String mime, String filename);

    /** Check whether a mime type is supported.
     * @param mime The mime type.
     * @return true if the mime type is supported.
     */
    public static boolean isMimeSupported(String mime) {
        // A null filename makes the check rely on the mime type alone.
        return CollectionContainer.isMimeSupported(mime, null);
    }

    /** Check whether a filename has a supported extension.
     * @param filename A filename with a known extension.
     * @return true if the file extension is supported.
     */
    public static boolean isFileSupported(String filename) {
        // A null mime type makes the check rely on the filename alone.
        return CollectionContainer.isMimeSupported(null,filename);
    }

    @Override
    public Iterator<ContainerItem> iterator() {
        // The container is its own cursor. Each call returns the same object at its current
        // position, so a second loop does not restart; call resetEnumeration() to start again.
        return this;
    }

    /**
     * Get the defined encoding properties of the container.
     * These may be defined by the container format, file usage
     * conventions (as extended file names), and with automatic detection.
     *
     * @return Either an array of (key, value) , or null if no property was defined.
     */
    public native String[] getProps();

    /** Get information on the next subentry availability.
     * If the container is nested, this may be used to extract more
     * than one level of information without closing the file.
     * @return true if CollectionContainer has more items.
     */
    @Override
    public native boolean hasMoreElements();

    /** Get information on the next item.
     * @return the next ContainerItem.
     */
    @Override
    public ContainerItem nextElement() throws NoSuchElementException {
        // Passing null asks for a new item instead of recycling one.
        return this.nextElement(null);
    }

    @Override
    public boolean hasNext() {
        // hasNext/next delegate to the Enumeration methods, so both protocols advance one shared
        // cursor.
        return this.hasMoreElements();
    }

    @Override
    public ContainerItem next() {
        return this.nextElement();
    }

    @Override
    public void remove() {
        // Items can only be read through this iterator, never removed.
        throw new UnsupportedOperationException();
    }

    /** Get information on the next item.
     * @param oldElement an old item to recycle, or null.
     * @return The next ContainerItem.
     */
    public native ContainerItem nextElement(ContainerItem oldElement) throws NoSuchElementException;

    /** Fill the data associated with a ContainerItem.
     * This allows the deferred extraction of unused items.
     * @param element the item whose data is to be filled.
     */
    public native void fetchElement(ContainerItem element) throws NoSuchElementException;

    /** Reset the enumeration to start from the first item.
     * This may be used if you wish to repeat the enumeration,
     * or skip some parts of it.
     */
    public native void resetEnumeration();

    /** Find an item by its name.
     * @param name The item name to search for.
     * @return The corresponding ContainerItem.
     */
    public native ContainerItem getElement(String name) throws NoSuchElementException;

    /** Close an instance of CollectionContainer.
     * This will release the associated native resources, if any.
     */
    @Override
    public native void close();

    /**
     * Runs no init, so no native state is attached to an instance built this way.
     */
    protected CollectionContainer() {
    }

    @Override
    protected void finalize() {
        // close() runs here even if the caller already closed the container, so close() is reached
        // twice in that case.
        this.close();
    }
    protected native void init(ContainerInput input,String file,String mime) throws IllegalArgumentException;
}
