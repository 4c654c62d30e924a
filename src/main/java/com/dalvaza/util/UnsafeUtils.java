/*
 * Gets the sun.misc.Unsafe singleton by reading its private static field theUnsafe reflectively,
 * since Unsafe.getUnsafe refuses ordinary callers. UNSAFE holds it from class initialization on.
 */
package com.dalvaza.util;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/** The JDK's sun.misc.Unsafe, for off-heap memory. */
public class UnsafeUtils {
    public static final Unsafe UNSAFE = getUnsafe();

    public static Unsafe getUnsafe() {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            return (Unsafe) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("sun.misc.Unsafe is not available", e);
        }
    }
}
