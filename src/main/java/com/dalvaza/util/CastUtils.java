/*
 * Widens signed primitives without sign extension by masking to the source width, e.g. byte -1
 * (0xff) becomes 255.
 */
package com.dalvaza.util;

/** Unsigned views of signed primitives. */
public final class CastUtils {
    private CastUtils() {
    }

    public static int toUnsignedInt(byte value) {
        return value & 0xff;
    }

    public static int toUnsignedInt(short value) {
        return value & 0xffff;
    }

    public static long toUnsignedLong(int value) {
        // The L suffix makes the mask a long. An int mask would give -1L for -1 instead of
        // 4294967295.
        return value & 0xffffffffL;
    }
}
