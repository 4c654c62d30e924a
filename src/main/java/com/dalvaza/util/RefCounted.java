/*
 * Wraps a non-null resource in an atomic reference count. Callers add references with incrRef or
 * acquire and drop them with decrRef or release. The subclass's close runs when the count reaches
 * zero.
 */
package com.dalvaza.util;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

public abstract class RefCounted<Type>
{
    @Nonnull protected final Type resource;
    @Nonnull protected final AtomicInteger refCount;

    public RefCounted(@Nonnull final Type resource)
    {
        this.resource = Preconditions.checkNotNull(resource);
        // The creator holds the first reference, so a single decrRef with no prior incrRef closes
        // the resource.
        this.refCount = new AtomicInteger(1);
    }

    public Type get()
    {
        return resource;
    }

    public int incrRef()
    {
        return refCount.incrementAndGet();
    }

    public int decrRef()
    {
        final int refs = refCount.decrementAndGet();
        if (refs == 0)
        {
            // If close throws, the count goes back from zero to one, so the resource is still
            // counted as held.
            boolean success = false;
            try
            {
                close();
                success = true;
            }
            finally
            {
                if (!success)
                    refCount.incrementAndGet();
            }
        }
        else if (refs < 0)
        {
            throw new IllegalStateException("Too many calls to decRef:" + refs);
        }
        return refs;
    }

    public RefCounted<Type> acquire()
    {
        incrRef();
        return this;
    }

    public RefCounted<Type> release()
    {
        decrRef();
        return this;
    }

    public int getRefCount()
    {
        return refCount.get();
    }

    protected abstract void close();
}
