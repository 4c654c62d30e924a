// Helpers shared by every JNI library of the project.
#ifndef GNI_GNI_H
#define GNI_GNI_H

#include <jni.h>
#include <string>
#include <vector>

namespace gni {

// Base of every C++ object that a com.dalvaza.gni.GNIObject keeps in its __gni_user_data
// field: GNINativeObject.nativeFinalize() deletes it through this virtual destructor.
class Object {
public:
    virtual ~Object() {}
};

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
