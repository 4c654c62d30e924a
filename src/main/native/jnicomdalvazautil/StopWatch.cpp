// util.StopWatch: elapsed time since a reference (milliseconds since the epoch, 0 for the
// construction), for timing log lines.
#include "gni.h"
#include "com_dalvaza_util_StopWatch.h"

#include <cstdio>
#include <sys/time.h>

namespace {

long long nowMillis() {
    struct timeval tv;
    gettimeofday(&tv, nullptr);
    return tv.tv_sec * 1000LL + tv.tv_usec / 1000;
}

class Watch : public gni::Object {
public:
    explicit Watch(long long start) : start(start), last(start) {}
    long long start;
    long long last;  // time of the last header
};

}  // namespace

JNIEXPORT void JNICALL Java_com_dalvaza_util_StopWatch_init(JNIEnv* env, jobject self, jlong refTime) {
    gni::setObject(env, self, new Watch(refTime != 0 ? refTime : nowMillis()));
}

// "[<ms since the reference> ms, +<ms since the last header> ms] "
JNIEXPORT jstring JNICALL Java_com_dalvaza_util_StopWatch_header(JNIEnv* env, jobject self) {
    Watch* w = gni::get<Watch>(env, self);
    if (w == nullptr) return gni::toJava(env, "");
    long long now = nowMillis();
    char buffer[64];
    snprintf(buffer, sizeof(buffer), "[%lld ms, +%lld ms] ", now - w->start, now - w->last);
    w->last = now;
    return gni::toJava(env, buffer);
}

JNIEXPORT jlong JNICALL Java_com_dalvaza_util_StopWatch_total(JNIEnv* env, jobject self) {
    Watch* w = gni::get<Watch>(env, self);
    return w != nullptr ? nowMillis() - w->start : 0;
}

JNIEXPORT void JNICALL Java_com_dalvaza_util_StopWatch_destroy(JNIEnv* env, jobject self) {
    Watch* w = gni::get<Watch>(env, self);
    gni::setObject(env, self, nullptr);
    delete w;
}
