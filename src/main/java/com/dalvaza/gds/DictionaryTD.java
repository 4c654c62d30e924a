/*
 * Adapts a dictionary's per-thread lookups to native calls. Each key-based call checks whether the
 * key buffer is direct. A direct key goes over as its raw address and capacity, and any other key
 * goes over as a byte array. Lookups that return data get it through an ExternDirectBuffer that
 * the native side fills, which is then wrapped as an IByteBuffer. Closing the handle runs
 * nativeFinalize.
 */
package com.dalvaza.gds;

import com.dalvaza.gni.GNINativeObject;
import com.dalvaza.util.buffer.ByteBufferFactory;
import com.dalvaza.util.buffer.ExternDirectBuffer;
import com.dalvaza.util.buffer.IByteBuffer;

import java.io.IOException;

import javax.annotation.Nonnull;

public abstract class DictionaryTD extends GNINativeObject implements DictionaryThreadData
{
	/**
	 * The dictionary this per-thread handle was created for, kept alongside the native binding.
	 */
	protected Dictionary<?> dic;
	
	protected DictionaryTD(Dictionary<?> dic)
	{
		this.dic = dic;
	}

	@Override
    public boolean hasEntry(@Nonnull IByteBuffer key)
	{
		if( key.isDirect() )
		{
			ExternDirectBuffer buf = key.asDirectBuffer();
			return hasEntryDirect(buf.getAddress(), buf.getCapacity()); 
		}
		else
			return hasEntry(key.asByteArray());
	}

	@Override
    public IByteBuffer getEntry(@Nonnull IByteBuffer key)
	{
		ExternDirectBuffer outbuf = new ExternDirectBuffer();
		if(key.isDirect()) 
		{
			ExternDirectBuffer inbuf = key.asDirectBuffer();
			getEntryDirect(outbuf, inbuf.getAddress(), inbuf.getCapacity());
		}
		else
			getEntryArrayKey(outbuf, key.asByteArray());
		// A zero address left in outbuf after the native call means the key had no entry, so null
		// is returned in place of a wrapper.
		return outbuf.getAddress() == 0 ? null : ByteBufferFactory.newUnsafeByteBuffer(outbuf);
	}

	@Override
    public IByteBuffer getRandomKey(long rand)
	{
        ExternDirectBuffer buf = new ExternDirectBuffer();
        getRandomKeyImpl(buf, rand);
        return ByteBufferFactory.newUnsafeByteBuffer(buf);
	}
	
	@Override
    public boolean isDeleted(@Nonnull IByteBuffer key)
	{
		if( key.isDirect() )
		{
			ExternDirectBuffer buf = key.asDirectBuffer();
			return isDeletedDirect(buf.getAddress(), buf.getCapacity());
		}
		else
			return isDeleted(key.asByteArray());
	}

	private native boolean hasEntry(byte[] key);
	private native boolean hasEntryDirect(long address, long capacity);
	private native void getEntryArrayKey(ExternDirectBuffer outbuf, byte[] key);
	private native void getEntryDirect(ExternDirectBuffer outbuf, long address, long capacity);
	private native void getRandomKeyImpl(ExternDirectBuffer buf, long rand);
	private native boolean isDeleted(byte[] key);
	private native boolean isDeletedDirect(long address, long capacity);
	
	public native int size();

	@Override
	public void close() throws IOException
	{
		nativeFinalize();
	}
}
