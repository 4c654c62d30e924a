package com.dalvaza.container;

import com.dalvaza.gni.GNI;

import exa.io2.ByteBuffer;
import exa.io2.ByteReader;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The ContainerInput class.
 * ContainerInput instances are a simple wrapper around various kinds
 * of Java data stream sources, used to pass data into a CollectionContainer.
 *
 * @see ByteReader
 * @see CollectionContainer
 *
 */

public class ContainerInput implements Closeable {
    static {
        // Same library as CollectionContainer; whichever class loads first loads it.
        System.loadLibrary(GNI.getLibraryName("com.dalvaza.container"));
    }

    /** Create a new ContainerInput instance.
     * @param b The source byte array.
     */
    public ContainerInput(byte[] b) throws IllegalArgumentException {
        // The array is kept by reference. size stays -1 (unknown) although the length is known,
        // and writeTo writes the whole array regardless.
        this.bytes = b;
        this.size=-1;
    }

    /** Create a new ContainerInput instance.
     * @param s A byte stream.
     */
    public ContainerInput(InputStream s) {
        // -1 marks the size as unknown.
        this(s, -1);
    }

    /** Create a new ContainerInput instance for a local file.
     * @param f The source file.
     */
    public ContainerInput(File f) throws FileNotFoundException {
        // If the file cannot be opened, FileInputStream throws before any field is set. The stream
        // opened here belongs to this instance and is closed by close().
        InputStream inputStream = new FileInputStream(f);
        this.reader = ByteReader.fromStream(inputStream);
        this.size = f.length();
        // Because inputStream is set, writeTo reads from that stream rather than reopening the
        // file by path.
        this.file = f.getAbsolutePath();
        this.inputStream = inputStream;
    }

    /** Create a new ContainerInput instance.
     * @param s A byte stream.
     * @param size The stream size in bytes.
     */
    public ContainerInput(InputStream s, long size) {
        this.reader = ByteReader.fromStream(s);
        this.size = size;
    }

    /** Create a new ContainerInput instance.
     * @param s A byte stream (implementing the 'ByteReader' interface).
     */
    public ContainerInput(ByteReader s) {
        this(s, -1);
    }


    /** Create a new ContainerInput instance.
     * @param s A byte stream (implementing the 'ByteReader' interface).
     * @param size The stream length.
     */
    public ContainerInput(ByteReader s, long size) {
        this.reader = s;
        this.size = size;
    }

    /** Create a new ContainerInput instance.
     * @param o ByteBuffer instance to be passed to Container.
     */
    public ContainerInput(ByteBuffer o) {
        this.byteBuffer=o;
        // The size is taken from the buffer, so writeTo stops after exactly that many bytes.
        this.size=o.length();
    }

    /**
     *
     * @return The size of the content (if known), or -1 if unknown.
     */
    public long getSize() {
        return this.size;
    }

    /** Close the current ContainerInput, and destroys any local resource.
     */
    @Override
    public void close() throws IOException {
        // Every resource is released and every field cleared even if one close fails. If both
        // closes fail, the reader's exception is the one thrown.
        IOException error=null;

        // After close the size reads 0, not -1.
        this.size=0;
        this.file=null;

        if (this.bytes != null) {
            this.bytes=null;
        }
        if (null != this.byteBuffer) {
            // The buffer passed to the constructor is destroyed here, so it must not be used after
            // this input is closed.
            this.byteBuffer.destroy();
            this.byteBuffer=null;
        }

        if(null!=this.inputStream) {
            try {
                this.inputStream.close();
            }
            catch(IOException e) {
                error=e;
            }
            finally {
                this.inputStream=null;
            }
        }

        if(null!=this.reader) {
            try {
                this.reader.close();
            }
            catch(IOException e) {
                error=e;
            }
            finally {
                this.reader=null;
            }
        }
        if(null!=error) {
            throw error;
        }
    }

    /** Write the complete contents of the ContainerInput into an OutputStream.
     * @param out the OutputStream to write to.
     * @throws IOException if unable to write data.
     */
    public void writeTo(OutputStream out) throws IOException {
        if(null!=this.bytes) {
            out.write(this.bytes);
        }
        else if (null==this.inputStream && null==this.file){
            // A reader obtained from byteBuffer is closed afterwards. A supplied reader is left
            // open but read to its end.
            if(null!=this.byteBuffer || null!=this.reader) {
                ByteReader rd=(null!=this.reader?this.reader:this.byteBuffer.getReader());
                try {
                    /* Attempt to allocate a 32KB buffer... */
                    byte[] bytes=new byte[32768];
                    int len=0;
                    long totalSize = this.getSize();
                    /* An unknown size (-1) means reading until the end of the stream. */
                    while((len=rd.readBytes(bytes,0,(int)(totalSize<0?bytes.length:Math.min(bytes.length,totalSize))))>0) {
                        totalSize -= len;
                        out.write(bytes,0,len);
                    }
                }
                finally {
                    if(null==this.reader) {
                        rd.close();
                    }
                }
            }
        }
        else {
            // A stream opened here from the path is closed afterwards; the owned inputStream is
            // left open for close().
            InputStream is=((null!=this.inputStream)?this.inputStream:new FileInputStream(this.file));
            try {
                /* Attempt to allocate a 32KB buffer... */
                byte[] bytes=new byte[32768];
                int len=0;
                long totalSize = this.getSize();
                // For a 100-byte file: read 100 bytes, then totalSize is 0, the request is for 0
                // bytes and the loop ends.
                while((len=is.read(bytes,0,(int)Math.min(bytes.length,totalSize)))>0) {
                    totalSize -= len;
                    out.write(bytes,0,len);
                }
            }
            finally {
                if(null==this.inputStream) {
                    is.close();
                }
            }
        }
    }

    /* Byte array source. */
    protected byte[] bytes;
    /**
     * Buffer source, destroyed by close().
     */
    protected ByteBuffer byteBuffer;
    /* Stream source (simplest case). */
    protected ByteReader reader;
    /* Stream opened for a file source, closed by close(). */
    protected InputStream inputStream;
    /* Alternately, we might use a file as our source. */
    protected String file;
    /**
     * -1 when unknown, 0 after close().
     */
    protected long size;
}
