// Natives of com.dalvaza.net.url.RangeFinder: which of the ranges between sorted split URLs holds
// a URL. Split i (0 <= i < n) starts at the i-th split string (inclusive); range 0 is below them all.
#include "gni.h"
#include "com_dalvaza_net_url_RangeFinder.h"

#include <algorithm>

namespace {

struct Splits : gni::Object {
    std::vector<std::string> bounds;
};

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_dalvaza_net_url_RangeFinder_initNative(JNIEnv* env, jobject self, jobjectArray splits) {
    auto* s = new Splits();
    for (jsize i = 0; i < env->GetArrayLength(splits); i++) {
        auto str = (jstring)env->GetObjectArrayElement(splits, i);
        s->bounds.push_back(gni::toString(env, str));
        env->DeleteLocalRef(str);
    }
    std::sort(s->bounds.begin(), s->bounds.end());
    delete gni::getObject(env, self);
    gni::setObject(env, self, s);
}

// The index of the range of url (by the byte order of its string form), in [0, nSplits()).
JNIEXPORT jint JNICALL Java_com_dalvaza_net_url_RangeFinder_splitFind(JNIEnv* env, jobject self, jobject url) {
    auto* s = static_cast<Splits*>(gni::getObject(env, self));
    if (s == nullptr || url == nullptr) {
        gni::throwJava(env, "java/lang/NullPointerException", s == nullptr ? "RangeFinder is finalized" : "null url");
        return 0;
    }
    jclass c = env->GetObjectClass(url);
    jmethodID toString = env->GetMethodID(c, "toString", "()Ljava/lang/String;");
    env->DeleteLocalRef(c);
    auto str = (jstring)env->CallObjectMethod(url, toString);
    if (env->ExceptionCheck()) return 0;
    std::string u = gni::toString(env, str);
    return jint(std::upper_bound(s->bounds.begin(), s->bounds.end(), u) - s->bounds.begin());
}

}
