/*
 * Connects to a Tachyon master through native code, as a read-only or writable file system. The
 * URI scheme picks plain or fault-tolerant mode, and the URI's host, port and path go to the
 * native init from the constructor. A static check passes the same URI fields to native code to
 * ask whether a file system exists there.
 */
package exa.io2.fs;

import com.dalvaza.gni.GNI;

import java.io.IOException;
import java.net.URI;

/**
 * FileSystem class for Tachyon, GNI based.
 */
public class TachyonWormFS extends BaseWormFS {
    public final static String SCHEME = "tachyon";
    public final static String SCHEME_FT = "tachyon-ft";

    static {
        // The native library is loaded when the class initializes, so it is in place before any
        // native method below can run.
        System.loadLibrary(GNI.getLibraryName("exa.io2.fs"));
    }

    // CTOR
    TachyonWormFS(URI path, boolean readOnly) throws IOException {
        super(path, readOnly);
        boolean ft = false;
        if (path.getScheme().equals(SCHEME)) {
            ft = false;
        } else {
            if (path.getScheme().equals(SCHEME_FT)) {
                ft = true;
            } else
                throw new RuntimeException("Invalid scheme '" + path.getScheme() + "' for a tachyon URI");
        }
        // Runs after super(path, readOnly), so the base class is set up before the native state is
        // created.
        init(ft, path.getHost(), path.getPort(), path.getPath(), readOnly);
    }

    // used to check if a tachyon filesystem exists for the given URI
    static boolean fsExists(URI path) {
        return fsExists(isFT(path), path.getHost(), path.getPort(), path.getPath());
    }

    @Override
    public boolean isBackedByDFS() {
        return true;
    }

    /**
     * Any scheme other than "tachyon" or "tachyon-ft" throws here, so fsExists rejects such a URI
     * before it reaches native code.
     */
    private static boolean isFT(URI path) {
        boolean ft = false;
        if (path.getScheme().equals(SCHEME)) {
            ft = false;
        } else {
            if (path.getScheme().equals(SCHEME_FT)) {
                ft = true;
            } else
                throw new RuntimeException("Invalid scheme '" + path.getScheme() + "' for a tachyon URI");
        }
        return ft;
    }

    private native void init(boolean ft, String masterHost, int masterPort, String path, boolean readOnly) throws IOException;

    private static native boolean fsExists(boolean ft, String masterHost, int masterPort, String path);
}
