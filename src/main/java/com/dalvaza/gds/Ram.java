package com.dalvaza.gds;

import com.dalvaza.gni.GNI;
import com.dalvaza.gni.GNINativeObject;

import exa.io2.fs.WormFSAtom;

/**
 * The constructors all funnel into one of two native inits: key length with compression, or key
 * length with value length.
 */
public class Ram extends GNINativeObject
{
	/**
	 * The native library must be loaded before either native init runs in a constructor.
	 */
	static
	{
	    System.loadLibrary(GNI.getLibraryName("com.dalvaza.gds"));
	}

	public Ram(int keyLength, String compression, long sizeHint, boolean limitedSize)
    {
        initWithKeyAndCompression(keyLength, compression, sizeHint, limitedSize);
    }

    public Ram(int keyLength, String compression)
    {
        // Defaults are sizeHint -1, which is not positive and so sets no initial size, and
        // limitedSize false.
        this(keyLength, compression, -1, false);
    }
    public Ram(int keyLength, String compression, long sizeHint)
    {
        this(keyLength, compression, sizeHint, false);
    }

    public Ram(int keyLength, long sizeHint, boolean limitedSize)
    {
        this(keyLength, null, sizeHint, limitedSize);
    }

    public Ram(int keyLength, long sizeHint)
    {
        this(keyLength, null, sizeHint, false);
    }
    public Ram(int keyLength)
    {
        this(keyLength, null, -1, false);
    }

    public Ram(String compression, long sizeHint, boolean limitedSize)
    {
        // When no key length is given, 0 is passed. When no compression is given, null is passed.
        this(0, compression, sizeHint, limitedSize);
    }

    public Ram(String compression)
    {
        this(0, compression, -1, false);
    }
    public Ram(String compression, long sizeHint)
    {
        this(0, compression, sizeHint, false);
    }

    public Ram(long sizeHint, boolean limitedSize)
    {
        this(0, null, sizeHint, limitedSize);
    }

    public Ram(long sizeHint)
    {
        this(0, null, sizeHint, false);
    }

    public Ram()
    {
        this(0, null, -1, false);
    }

    /**
     * If "sizeHint" is a positive long, sets the internal structures initial size to the corresponding number of rows.
     * If "limitedSize" is true, this hint will become a cap.
     */
    public Ram(int keyLength, int valueLength, long sizeHint, boolean limitedSize)
    {
        // This family uses a separate native init, so a value length cannot be combined with a
        // compression name.
        initWithKeyAndValue(keyLength, valueLength, sizeHint, limitedSize);
    }
    public Ram(int keyLength, int valueLength, long sizeHint)
    {
        this(keyLength, valueLength, sizeHint, false);
    }
    public Ram(int keyLength, int valueLength)
    {
        this(keyLength, valueLength, -1, false);
    }

    private native void initWithKeyAndCompression(int keyLength, String compression, long sizeHint, boolean limitedSize);
    private native void initWithKeyAndValue(int keyLength, int valueLength, long sizeHint, boolean limitedSize);
    
	public Writer writer()
	{
		// Each call builds a new writer over this same Ram.
		return new RamWriter(this);
	}
	
	public Dictionary<?> reader()
	{
		return new RamReader(this);
	}

	/**
	 * Enumerates all values in the ram with or without deleted items.
	 * Forbids edition during enumeration. A call to reset, flush or flushToSlot will finish the enumeration.
	 */
    public Enumerator enumerate(boolean showDeleted)
    {
        return enumerate(showDeleted, 1);
    }
    /**
     * Enumerates all values in the ram with or without deleted items. Use <b>concurrencyLevel</b> to increase available concurrency.
     * Forbids edition during enumeration. A call to reset, flush or flushToSlot will finish the enumeration.
     */
    public Enumerator enumerate(boolean showDeleted, int concurrencyLevel)
    {
        // If the native init throws IllegalStateException, null is returned instead, so callers
        // must check for null.
        try {
            return new RamEnumerator(this, showDeleted, concurrencyLevel);
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * Enumerate all values in the ram. Forbids edition during enumeration.
     * A call to reset, flush or flushToSlot will finish the enumeration.
     */
    public Enumerator enumerate()
    {
        return enumerate(1);
    }
    /**
     * Enumerate all values in the ram. Use <b>concurrencyLevel</b> to increase available concurrency.
     * Forbids edition during enumeration. A call to reset, flush or flushToSlot will finish the enumeration.
     */
    public Enumerator enumerate(int concurrencyLevel)
    {
        // With no showDeleted argument, deleted items are included.
        return enumerate(true, concurrencyLevel);
    }
    /**
     * Flush the ram, fires events on each ram row (including removed rows). Only calls hadEntry() and getEntry().
     * No use of addedCount() / deletedCount() during flush.
     * Forbids edition during flushing. A call to reset, flush or flushToSlot will finish the flush events.
     */
    public Enumerator flush(boolean showDeleted)
    {
        // An IllegalStateException from the native init becomes a null return, as in enumerate.
        try {
            return new RamFlusher(this, showDeleted);
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * Flush the ram, fires events on each ram row (including removed rows). Only calls hadEntry() and getEntry().
     * No use of addedCount() / deletedCount() during flush.
     * Forbids edition during flushing. A call to reset, flush or flushToSlot will finish the flush events.
     */
    public Enumerator flush()
    {
        // Deleted rows are shown by default.
        return flush(true);
    }
	public native WormFSAtom flushToSlot(Table table);
    public native long currentBufferSize();
    public native int addedCount();
    public native int deletedCount();
    public native boolean reset();
}
