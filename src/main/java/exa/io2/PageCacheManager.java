package exa.io2;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNIObject;

import java.io.IOException;

/**
 * The page cache manager allows to create mapping over a regular file.
 *
 */
public class PageCacheManager extends GNIObject
{
    static
    {
        System.loadLibrary(GNI.getLibraryName("exa.io2"));
    }

    /**
     * Private so that instances only come from newFileManager, which always runs the native
     * initialization before handing the object out.
     */
    private PageCacheManager()
    {
    }

    private native void initFileManager(int maxIO) throws IOException;

    static public PageCacheManager newFileManager(int maxIO) throws IOException
    {
        PageCacheManager fm = new PageCacheManager();
        fm.initFileManager(maxIO);
        return fm;
    }

    static public PageCacheManager newFileManager() throws IOException
    {
        // Passes 32 as maxIO.
        return newFileManager(32);
    }    

    /** Release this file manager. The method is not synchronized.
      * It is safe to call this method multiple times and to call any
      * method after it (it has no effect then).
      */
    public native void release();
}
