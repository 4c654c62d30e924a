// com.dalvaza.util.buffer.SharedBuffer on the C++ side: a block of the project's allocator (so that
// the DebugMalloc dumps list it) that the Java object sees as a direct java.nio.ByteBuffer. Natives
// of other libraries that take a SharedBuffer (HashAutomatonBuilder.insert) read it here.
#ifndef COM_DALVAZA_UTIL_BUFFER_SHAREDBUFFER_H
#define COM_DALVAZA_UTIL_BUFFER_SHAREDBUFFER_H

#include "gni.h"

namespace buffer {

struct SharedBuffer : gni::Object {
    char* data = nullptr;
    size_t capacity = 0;
    ~SharedBuffer() { gni::memory::release(data); }
};

}  // namespace buffer

#endif
