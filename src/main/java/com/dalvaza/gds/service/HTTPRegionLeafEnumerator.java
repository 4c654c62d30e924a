/*
 * Reads region leaf records from an HTTP connection until a key length of -1. Each record is a
 * little-endian int key length and the key bytes, then the from and to generations, a long offset,
 * an int size, a deleted byte and a compression code byte. When getData is set, size bytes of
 * value follow. hasNext reads the key length ahead into kLen, and next uses it or reads it itself,
 * then resets it afterwards.
 */
package com.dalvaza.gds.service;

import com.dalvaza.gds.Compression;
import com.dalvaza.gds.Gens;

import exa.io2.ByteReader;
import exa.io2.ClientHTTPConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** An HTTP leaf enumerator **/
public class HTTPRegionLeafEnumerator implements Iterator<RegionLeaf> {

    protected HTTPRegionLeafEnumerator(ClientHTTPConnection conn, boolean getData) {
        this.conn = conn;
        this.reader = conn.getReader();
        this.getData = getData;
    }

    @Override
    public boolean hasNext() {
        try {
            if ((kLen = reader.readLEInt()) != -1) {
                return(true);
            }

            return(false);
        } catch (IOException e) {
            // An IOException ends iteration quietly instead of propagating.
            return(false);
        }
    }

    @Override
    public RegionLeaf next() throws NoSuchElementException {
        try {
            if (kLen == -1) {
                kLen = reader.readLEInt();

                if (kLen == -1) {
                    throw new NoSuchElementException();
                }
            }

            final byte[] key = readArray(kLen);
            final int from = reader.readLEInt();
            final int to = reader.readLEInt();
            final long offset = reader.readLELong();
            final int size = reader.readLEInt();
            boolean deleted = false;
            // Only the byte value 1 marks the leaf deleted; any other value leaves it live.
            if (reader.readByte() == 1) {
                deleted = true;
            }
            Compression compression = Compression.None;
            // A code outside 0 to 4 aborts with NoSuchElementException after the header has
            // already been consumed.
            switch (reader.readByte()) {
            case 0:
                compression = Compression.LCS;
                break;
            case 1:
                compression = Compression.GZip;
                break;
            case 2:
                compression = Compression.FastLZ;
                break;
            case 3:
                compression = Compression.None;
                break;
            case 4:
                compression = Compression.LZ4;
                break;
            default:
                throw new NoSuchElementException("Unknown compression format");
            }
            byte[] value = null;
            // Without getData no value bytes are consumed and the leaf carries a null value, with
            // size still taken from the header.
            if(getData){
                value = readArray(size);
            }
            return new RegionLeaf(key, size, offset, value, new Gens().init(from, to), compression, deleted);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Reset in finally, so neither a failed nor a completed read leaves a stale length for
            // the following call.
            kLen = -1;
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    private byte[] readArray(int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid length: " + len);
        }
        // Chunked reads of at most 64 KiB avoid allocating the full declared length before the
        // data arrives; a zero length yields an empty array.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, READ_CHUNK_SIZE));
        int remaining = len;
        while (remaining > 0) {
            final byte[] chunk = new byte[Math.min(remaining, READ_CHUNK_SIZE)];
            reader.readBytes(chunk);
            out.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        return out.toByteArray();
    }

    private static final int READ_CHUNK_SIZE = 64 * 1024;

    public void close() throws IOException {
        reader.close();
        conn.close();
    }

    private ClientHTTPConnection conn = null;
    private ByteReader reader = null;
    private int kLen = -1;
    private boolean getData = false;

}
