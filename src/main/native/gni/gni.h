// Helpers shared by every JNI library of the project.
#ifndef GNI_GNI_H
#define GNI_GNI_H

#include <jni.h>
#include <map>
#include <string>
#include <vector>

namespace gni {

// Base of every C++ object that a com.dalvaza.gni.GNIObject keeps in its __gni_user_data
// field: GNINativeObject.nativeFinalize() deletes it through this virtual destructor.
// Objects are allocated by the project's allocator (see memory below).
class Object {
public:
    virtual ~Object() {}
    static void* operator new(size_t size);
    static void operator delete(void* p);
};

// The project's allocator. With NG=debugmalloc or DEBUG_MALLOC=1 in the environment it keeps,
// for each live block, its size and the stack that allocated it, between guard words.
namespace memory {
void* allocate(size_t size);
void release(void* p);
bool debugging();
bool check();
// One line per live block: address, size, allocation site (and stack).
std::string dump(bool stacks);
// One line per allocation site with at least minBytes and minBlocks: bytes, blocks, site.
std::string dumpSorted(long long minBytes, int minBlocks, bool stacks);
// Bytes and blocks per allocation site.
struct Usage {
    long long bytes = 0;
    long long blocks = 0;
};
void usageBySite(std::map<std::string, Usage>& sites, bool stacks);
// Number of live objects per type.
std::string objectsRegistry();
}  // namespace memory

// The C++ object of a GNIObject, or nullptr.
Object* getObject(JNIEnv* env, jobject self);
void setObject(JNIEnv* env, jobject self, Object* object);

template <class T>
T* get(JNIEnv* env, jobject self) {
    return static_cast<T*>(getObject(env, self));
}

// Throws a Java exception of the given class (e.g. "java/io/IOException").
void throwJava(JNIEnv* env, const char* className, const std::string& message);

std::string toString(JNIEnv* env, jstring s);
jstring toJava(JNIEnv* env, const std::string& s);
std::vector<char> toBytes(JNIEnv* env, jbyteArray a);
jbyteArray toJava(JNIEnv* env, const char* data, size_t size);

}  // namespace gni

#endif
