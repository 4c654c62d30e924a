// com.dalvaza.util.buffer.SharedBuffer (see SharedBuffer.h): initNative, realloc, free and
// finalizeNative keep the Java fields byteBuffer and capacity on the current block.
#include "SharedBuffer.h"
#include "com_dalvaza_util_buffer_SharedBuffer.h"

#include <algorithm>
#include <cstring>
#include <new>

using buffer::SharedBuffer;

namespace {

// Points the Java object at b's block (a zero-length buffer once it is freed), in its byte order.
jobject expose(JNIEnv* env, jobject self, SharedBuffer* b, bool setField) {
    static char none;
    jobject bb = env->NewDirectByteBuffer(b->data != nullptr ? b->data : &none, jlong(b->capacity));
    if (bb == nullptr) return nullptr;
    jclass c = env->GetObjectClass(self);
    env->SetLongField(self, env->GetFieldID(c, "capacity", "J"), jlong(b->capacity));
    if (setField) {
        env->SetObjectField(self, env->GetFieldID(c, "byteBuffer", "Ljava/nio/ByteBuffer;"), bb);
        env->CallVoidMethod(self, env->GetMethodID(c, "initOrder", "()V"));
    }
    env->DeleteLocalRef(c);
    return bb;
}

SharedBuffer* get(JNIEnv* env, jobject self) {
    SharedBuffer* b = gni::get<SharedBuffer>(env, self);
    if (b == nullptr) gni::throwJava(env, "java/lang/IllegalStateException", "SharedBuffer is destroyed");
    return b;
}

bool badSize(JNIEnv* env, jlong size) {
    if (size < 0) gni::throwJava(env, "java/lang/IllegalArgumentException", "negative size " + std::to_string(size));
    return size < 0;
}

void release(JNIEnv* env, jobject self) {
    SharedBuffer* b = gni::get<SharedBuffer>(env, self);
    if (b == nullptr || b->data == nullptr) return;
    gni::memory::release(b->data);
    b->data = nullptr;
    b->capacity = 0;
    jobject bb = expose(env, self, b, true);
    if (bb != nullptr) env->DeleteLocalRef(bb);
}

}  // namespace

extern "C" {

JNIEXPORT jobject JNICALL Java_com_dalvaza_util_buffer_SharedBuffer_initNative(JNIEnv* env, jobject self, jlong size) {
    if (badSize(env, size)) return nullptr;
    SharedBuffer* b = new SharedBuffer();
    try {
        b->data = static_cast<char*>(gni::memory::allocate(size_t(size)));
    } catch (const std::bad_alloc&) {
        delete b;
        gni::throwJava(env, "java/lang/OutOfMemoryError", "SharedBuffer of " + std::to_string(size) + " bytes");
        return nullptr;
    }
    b->capacity = size_t(size);
    gni::setObject(env, self, b);
    return expose(env, self, b, false);
}

JNIEXPORT void JNICALL Java_com_dalvaza_util_buffer_SharedBuffer_realloc(JNIEnv* env, jobject self, jlong size) {
    SharedBuffer* b = get(env, self);
    if (b == nullptr || badSize(env, size)) return;
    char* data;
    try {
        data = static_cast<char*>(gni::memory::allocate(size_t(size)));
    } catch (const std::bad_alloc&) {
        gni::throwJava(env, "java/lang/OutOfMemoryError", "SharedBuffer of " + std::to_string(size) + " bytes");
        return;
    }
    if (b->data != nullptr) memcpy(data, b->data, std::min(b->capacity, size_t(size)));
    gni::memory::release(b->data);
    b->data = data;
    b->capacity = size_t(size);
    jobject bb = expose(env, self, b, true);
    if (bb != nullptr) env->DeleteLocalRef(bb);
}

JNIEXPORT void JNICALL Java_com_dalvaza_util_buffer_SharedBuffer_free(JNIEnv* env, jobject self) {
    release(env, self);
}

JNIEXPORT void JNICALL Java_com_dalvaza_util_buffer_SharedBuffer_finalizeNative(JNIEnv* env, jobject self) {
    release(env, self);
}

}  // extern "C"
