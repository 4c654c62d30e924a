package exa.io2;

import com.dalvaza.gni.GNINativeObject;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * The base implementation for ByteWriter adaptors which transform an
 * outgoing stream into a byte stream.
 *
 */
public abstract class ToByteWriter extends GNINativeObject implements Flushable, Closeable
{
    protected ByteWriter bw;

    protected abstract void init(ByteWriter master);

    protected ToByteWriter(ByteWriter master)
    {
        this.bw = master;
        // bw is set before init runs. init is called from this constructor, so a subclass's own
        // field initializers have not run yet.
        init(master);
    }

    public void close() throws IOException
    {
        // The native part is released first, then the writer below is closed, so closing this
        // closes the whole chain.
        nativeFinalize();
        bw.close();
    }

    /** Flush this chain of writers.*/
    public void flush() throws IOException
    {
        bw.flush();
    }

    /** Return the byte writer module directly below. */
    public ByteWriter byteWriter()
    {
        return bw;
    }
}
