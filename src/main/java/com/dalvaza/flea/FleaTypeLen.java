package com.dalvaza.flea;

import java.io.IOException;

/**
 * The type of a FLEA field, held in the low 4 bits of its coded tag
 * (codedTag = (fieldId << 4) | position).
 */
public enum FleaTypeLen {
    /**
     * The order of these constants is the type number on the wire; reordering or inserting one
     * changes the format.
     */
    Ref,            // 0: unsigned varint
    Byte,           // 1: one byte
    F32,            // 2: 4 bytes little-endian
    F64,            // 3: 8 bytes little-endian
    SignedRef,      // 4: zigzag varint
    UByteArray,     // 5: Ref32 length + bytes (strings in UTF-8)
    Object,         // 6: fields up to the tag 0
    ObjectArray,    // 7: Ref32 count + objects
    StringArray,    // 8: Ref32 count + UByteArrays
    RefArray,       // 9: Ref32 count + Refs
    SignedRefArray, // 10: Ref32 count + SignedRefs
    F32Array,       // 11: Ref32 count + F32s
    F64Array;       // 12: Ref32 count + F64s

    /**
     * Cached because values() returns a new array on each call.
     */
    private static final FleaTypeLen[] values = values();

    public static FleaTypeLen fromPosition(byte position) throws IOException {
        // 13 to 15 fit in 4 bits but name no type.
        if (position < 0 || position >= values.length) {
            throw new IOException("Unknown FLEA field type " + position);
        }
        return values[position];
    }
}
