#include "gni.h"
#include "com_dalvaza_gni_GNINativeObject.h"

JNIEXPORT void JNICALL Java_com_dalvaza_gni_GNINativeObject_nativeFinalize(JNIEnv* env, jobject self) {
    gni::Object* object = gni::getObject(env, self);
    gni::setObject(env, self, nullptr);
    delete object;
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_gni_GNINativeObject_isNativeNull(JNIEnv* env, jobject self) {
    return gni::getObject(env, self) == nullptr;
}
