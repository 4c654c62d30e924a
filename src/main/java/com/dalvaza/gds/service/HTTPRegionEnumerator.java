/*
 * Reads key/value records from an HTTP connection until a key length of -1. Each record is a
 * little-endian int key length, the key bytes, an int value length and the value bytes. hasNext
 * reads the key length ahead into kLen, and next uses it or reads it itself. Every next call fills
 * and returns the same KV instance, so the following call overwrites a returned KV.
 */
package com.dalvaza.gds.service;

import exa.io2.ByteReader;
import exa.io2.ClientHTTPConnection;
import exa.io2.atom.KV;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** An HTTP key/value enumerator **/
public class HTTPRegionEnumerator implements Iterator<KV> {
	
	protected HTTPRegionEnumerator(ClientHTTPConnection conn) {
		this.conn = conn;
		this.reader = conn.getReader();
		this.kv = new KV();
	}

	@Override
	public boolean hasNext() {
		try {
			if((this.kLen = this.reader.readLEInt()) != -1)
				return true;

			return false;
		} catch(IOException e) {
			// A read failure is reported as the end of the records, not thrown.
			return false;
		}
	}

	@Override
	public KV next() throws NoSuchElementException {
		try {
			if(this.kLen == -1) {
				this.kLen = this.reader.readLEInt();
				if(this.kLen == -1)
					throw new NoSuchElementException();
			}

			final byte[] key = readArray(this.kLen);
			final int vLen = this.reader.readLEInt();
			final byte[] value = readArray(vLen);

			this.kv.key = key;
			this.kv.keyLen = this.kLen;
			this.kv.value = value;
			this.kv.valueLen = vLen;
		} catch(IOException e) {
			throw new RuntimeException(e);
		} finally {
			// Reset even on failure, so the following call reads a fresh length.
			this.kLen = -1;
		}

		return this.kv;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	private byte[] readArray(int len) throws IOException {
		if(len < 0)
			throw new IOException("Invalid length: " + len);
		// Buffers start at no more than 64 KiB, so a large declared length is not allocated up
		// front.
		final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, READ_CHUNK_SIZE));
		int remaining = len;
		while(remaining > 0) {
			final byte[] chunk = new byte[Math.min(remaining, READ_CHUNK_SIZE)];
			this.reader.readBytes(chunk);
			out.write(chunk, 0, chunk.length);
			remaining -= chunk.length;
		}
		return out.toByteArray();
	}

	private static final int READ_CHUNK_SIZE = 64 * 1024;

	public void close() throws IOException {
		this.reader.close();
		this.conn.close();
	}

	private KV kv = null;
	private ClientHTTPConnection conn = null;
	private ByteReader reader = null;
	private int kLen = -1;

}
