/*
 * Hands out the backing ByteBuffer either for shared absolute access or for writes that change its
 * position, and reports a capacity.
 */
package com.dalvaza.util.buffer;

import java.nio.ByteBuffer;

public interface IByteBufferProvider {
    ByteBuffer provideForThreadSafeUse();

    ByteBuffer provideForThreadUnsafeUse();

    long capacity();
}
