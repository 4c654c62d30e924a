/*
 * Variant that always reports FLAG_NOASSERT, so leaks are only logged.
 */
package com.dalvaza.gni;

public class GNIDestroyableNoAssert extends GNIDestroyable {
    @Override
    public boolean hasFlag(int flag) {
        if((flag & FLAG_NOASSERT) != 0) return true;
        return super.hasFlag(flag);
    }
}
