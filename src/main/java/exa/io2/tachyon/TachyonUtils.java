/*
 * Static helpers that wrap the Tachyon client for callers that use plain ints and ByteBuffers.
 * copy streams a whole file to a new path in the same TachyonFS and replaces any existing target.
 * listStatus returns a listing as an array. getOutStream and getInStream turn small integer codes
 * into write and read types. write and read move bytes between a ByteBuffer and a stream through a
 * temporary array.
 */
package exa.io2.tachyon;

import com.dalvaza.log4ng.Log4NG;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import tachyon.TachyonURI;
import tachyon.client.InStream;
import tachyon.client.OutStream;
import tachyon.client.ReadType;
import tachyon.client.TachyonFS;
import tachyon.client.TachyonFile;
import tachyon.client.WriteType;
import tachyon.thrift.ClientFileInfo;

/**
 * static utilities for tachyon
 */
public class TachyonUtils {
    public static void init() {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        try {
            // A log4ng failure is printed and not rethrown, so init still leaves log4j configured
            // at INFO.
            Log4NG.setRootLevel("info");
        } catch (Exception e) {
            System.out.println("Cannot initialize log4ng: " + e.getMessage());
        }
    }

    public static boolean copy(TachyonFS fs, String from, String to) throws IOException {
        TachyonURI ufrom = new TachyonURI(from);
        TachyonURI uto = new TachyonURI(to);

        // A missing source returns false, and the target is left untouched.
        if (!fs.exist(ufrom))
            return false;

        // A non-recursive delete of an existing target, so the file created next starts empty.
        if (fs.exist(uto))
            fs.delete(uto, false);

        TachyonFile tofile = fs.getFile(fs.createFile(uto));
        TachyonFile fromfile = fs.getFile(ufrom);

        // Reads the source with NO_CACHE and writes the target with CACHE_THROUGH. The nested
        // finally blocks close out before in, and they close in even if opening out throws.
        InStream in = fromfile.getInStream(ReadType.NO_CACHE);
        try {
            OutStream out = tofile.getOutStream(WriteType.CACHE_THROUGH);
            try {
                IOUtils.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return true;
    }

    public static ClientFileInfo[] listStatus(TachyonFS fs, String path) throws IOException {
        TachyonURI upath = new TachyonURI(path);

        List<ClientFileInfo> stats = fs.listStatus(upath);
        return stats.toArray(new ClientFileInfo[stats.size()]);
    }

    public static OutStream getOutStream(TachyonFile file, int wt) throws IOException {
        WriteType wrt = null;
        // Codes 1 to 5 map in order, so 3 gives CACHE_THROUGH.
        switch (wt) {
            case 1:
                wrt = WriteType.MUST_CACHE;
                break;
            case 2:
                wrt = WriteType.TRY_CACHE;
                break;
            case 3:
                wrt = WriteType.CACHE_THROUGH;
                break;
            case 4:
                wrt = WriteType.THROUGH;
                break;
            case 5:
                wrt = WriteType.ASYNC_THROUGH;
                break;
            default:
                assert(false);
        }

        return file.getOutStream(wrt);
    }

    public static InStream getInStream(TachyonFile file, int rt) throws IOException {
        ReadType ret = null;
        // Code 1 gives NO_CACHE and code 2 gives CACHE.
        switch (rt) {
            case 1:
                ret = ReadType.NO_CACHE;
                break;
            case 2:
                ret = ReadType.CACHE;
                break;
            default:
                assert(false);
        }

        return file.getInStream(ret);
    }

    public static void write(OutStream out, ByteBuffer buffer, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Takes exactly size bytes from the buffer's position and advances it. If fewer bytes
        // remain, ByteBuffer.get throws BufferUnderflowException.
        buffer.get(bytes, 0, size);

        out.write(bytes, 0, size);
    }

    public static int read(InStream in, ByteBuffer buffer, int size) throws IOException {
        byte[] bytes = new byte[size];

        // A read may return fewer than size bytes, and only those bytes are put. For example, size
        // 100 with 40 bytes read advances the buffer by 40. At end of stream, -1 leaves the buffer
        // unchanged and is passed back to the caller.
        int read = in.read(bytes, 0, size);
        if (read > -1)
            buffer.put(bytes, 0, read);

        return read;
    }
}
