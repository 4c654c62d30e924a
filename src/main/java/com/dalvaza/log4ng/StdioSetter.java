/*
 * Swaps the native handle behind System.out or System.err by reaching the FileDescriptor inside a
 * FileOutputStream. Detaching before log rotation and restoring afterwards works through
 * unsetWindowsStdOutput then restoreWindowsStdOutput, with the returned flags passed from one to
 * the other. Handle access goes through JavaIOFileDescriptorAccess, obtained from the nested
 * SharedSecrets class.
 */
package com.dalvaza.log4ng;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

class StdioSetter {
    public static final long INVALID_FILE_DESCRIPTOR = -1L;
    protected static final int FD_STDOUT= 1;
    protected static final int FD_STDERR= 2;

    protected static void ensureHasSunSharedSecrets() throws IOException {
        try {
            // Loads through the context class loader, so a missing class shows up as an
            // IOException and not as an error.
            if (Thread.currentThread().getContextClassLoader().loadClass("sun.misc.SharedSecrets")==null)
                throw new IOException("Unexpected null");
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    protected static OutputStream unrollFilterOutputStream(OutputStream os) throws IOException {
        try {
            // Reads FilterOutputStream's protected "out" field by reflection and follows it
            // through any nesting of wrappers. For example, a PrintStream over a
            // BufferedOutputStream over a FileOutputStream yields the FileOutputStream.
            Field outField = FilterOutputStream.class.getDeclaredField("out");
            outField.setAccessible(true);
            while (os instanceof FilterOutputStream)
                os = (OutputStream) outField.get(os);
            return os;
        } catch (NoSuchFieldException e) {
            throw new IOException(e);
        } catch (SecurityException e) {
            throw new IOException(e);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    protected static FileDescriptor getFdOfStream(OutputStream stream) throws IOException {
        OutputStream os = unrollFilterOutputStream(stream);
        if (os instanceof FileOutputStream) {
            FileOutputStream fos = FileOutputStream.class.cast(os);
            return fos.getFD();
        } else {
            // Streams that end in something other than a file stream have no descriptor to swap.
            throw new IOException("Stream is not a FileOutputStream");
        }
    }

    protected static final JavaIOFileDescriptorAccess getFDAccess() throws IOException {
        ensureHasSunSharedSecrets();
        // This is the nested SharedSecrets class, whose only method throws
        // UnsupportedOperationException.
        JavaIOFileDescriptorAccess fdAccess = SharedSecrets.getJavaIOFileDescriptorAccess();
        return fdAccess;
    }

    /**
     * Returns the previous handle so a caller can tell whether one was in place.
     */
    public static long setOutputFileDescriptor(OutputStream stream, long value) throws IOException {
        FileDescriptor fd = getFdOfStream(stream);
        JavaIOFileDescriptorAccess fdAccess = getFDAccess();
        try {
            long previous = fdAccess.getHandle(fd);
            fdAccess.setHandle(fd, value);
            return previous;
        } catch (UnsupportedOperationException e) {
            // Fall back to the int file descriptor accessors
            try {
                // Falls back to the int descriptor when the long handle accessors are unsupported.
                // The cast keeps -1L as -1.
                long previous = fdAccess.get(fd);
                fdAccess.set(fd, (int) value);
                return previous;
            } catch (UnsupportedOperationException e1) {
                // OK it really failed
                throw new IOException("Unable to access to handles");
            }
        }
    }

    public static long setOutputFileDescriptorSilent(OutputStream stream, long value) {
        try {
            return setOutputFileDescriptor(stream, value);
        } catch (IOException e) {
            // Silently fail
            return INVALID_FILE_DESCRIPTOR;
        }
    }

    // Detaches System.out and System.err from their native handles; returns which ones were detached.
    public static boolean[] unsetWindowsStdOutput() {
        // Returns null when the native C runtime reports neither stdout nor stderr as open, and
        // restoreWindowsStdOutput then does nothing.
        if (StdioSetter.getWindowsLibcHandle(StdioSetter.FD_STDOUT)==INVALID_FILE_DESCRIPTOR && StdioSetter.getWindowsLibcHandle(StdioSetter.FD_STDERR)==INVALID_FILE_DESCRIPTOR)
            // nothing to do
            return null;
        long stdout = setOutputFileDescriptorSilent(System.out, INVALID_FILE_DESCRIPTOR);
        long stderr = setOutputFileDescriptorSilent(System.err, INVALID_FILE_DESCRIPTOR);
        // A stream counts as detached only if its previous handle was not -1, so only those get
        // restored.
        return new boolean[] { stdout!=INVALID_FILE_DESCRIPTOR, stderr!=INVALID_FILE_DESCRIPTOR };
    }

    public static void restoreWindowsStdOutput(boolean[] handles) {
        if (handles!=null) {
            try {
                if (handles[0]) {
                    // Re-reads the handle from the C runtime, since rotation may have changed it,
                    // rather than reusing the detached value.
                    long newStdoutHandle = StdioSetter.getWindowsLibcHandle(StdioSetter.FD_STDOUT);
                    setOutputFileDescriptor(System.out, newStdoutHandle);
                }
                if (handles[1]) {
                    long newStderrHandle = StdioSetter.getWindowsLibcHandle(StdioSetter.FD_STDERR);
                    setOutputFileDescriptor(System.err, newStderrHandle);
                }
            } catch (IOException e) {
                // Cancel
            }
        }
    }

    protected native static long getWindowsLibcHandle(int stdHandle);

    // Java 17 has no sun.misc.SharedSecrets: ensureHasSunSharedSecrets() says so and the handles are left alone.
    private interface JavaIOFileDescriptorAccess {
        long getHandle(FileDescriptor fd);
        void setHandle(FileDescriptor fd, long handle);
        int get(FileDescriptor fd);
        void set(FileDescriptor fd, int fdValue);
    }

    private static class SharedSecrets {
        static JavaIOFileDescriptorAccess getJavaIOFileDescriptorAccess() {
            throw new UnsupportedOperationException("sun.misc.SharedSecrets");
        }
    }
}
