/*
 * Opens a file as a ByteWriter through a native open. Overloads supply DefaultFlags when no access
 * set is given, and -1 when no buffer size is given.
 */
package exa.io2;

import java.io.IOException;
import java.util.EnumSet;

public class FileByteWriter extends ByteWriter {
    /**
     * Access.toInt turns the access set into the int flags passed to open; an IOException from
     * open propagates out of the constructor.
     */
    public FileByteWriter(String filename, EnumSet<Access> accessMode, long bufferSize) throws IOException {
        open(filename, Access.toInt(accessMode), bufferSize);
    }
    public FileByteWriter(String filename, long bufferSize) throws IOException {
        this(filename, DefaultFlags, bufferSize);
    }


    public FileByteWriter(String filename, EnumSet<Access> accessMode) throws IOException {
        this(filename, accessMode, -1);
    }
    public FileByteWriter(String filename) throws IOException {
        this(filename, DefaultFlags, -1);
    }

    private native void open(String filename, int flags, long bufferSize) throws IOException;
}
