#include "gni.h"

namespace gni {

static jfieldID userDataField(JNIEnv* env) {
    static jfieldID field = nullptr;
    if (field == nullptr) {
        jclass c = env->FindClass("com/dalvaza/gni/GNIObject");
        field = env->GetFieldID(c, "__gni_user_data", "J");
        env->DeleteLocalRef(c);
    }
    return field;
}

Object* getObject(JNIEnv* env, jobject self) {
    return reinterpret_cast<Object*>(env->GetLongField(self, userDataField(env)));
}

void setObject(JNIEnv* env, jobject self, Object* object) {
    env->SetLongField(self, userDataField(env), reinterpret_cast<jlong>(object));
}

void throwJava(JNIEnv* env, const char* className, const std::string& message) {
    jclass c = env->FindClass(className);
    if (c != nullptr) {
        env->ThrowNew(c, message.c_str());
        env->DeleteLocalRef(c);
    }
}

std::string toString(JNIEnv* env, jstring s) {
    if (s == nullptr) return std::string();
    const char* chars = env->GetStringUTFChars(s, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(s, chars);
    return result;
}

jstring toJava(JNIEnv* env, const std::string& s) {
    return env->NewStringUTF(s.c_str());
}

std::vector<char> toBytes(JNIEnv* env, jbyteArray a) {
    std::vector<char> result;
    if (a == nullptr) return result;
    result.resize(env->GetArrayLength(a));
    env->GetByteArrayRegion(a, 0, result.size(), reinterpret_cast<jbyte*>(result.data()));
    return result;
}

jbyteArray toJava(JNIEnv* env, const char* data, size_t size) {
    jbyteArray a = env->NewByteArray(size);
    if (a != nullptr) env->SetByteArrayRegion(a, 0, size, reinterpret_cast<const jbyte*>(data));
    return a;
}

}  // namespace gni
