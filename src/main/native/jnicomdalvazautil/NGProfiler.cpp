// NGProfiler: the native profiler, off until enabled.
#include "gni.h"
#include "com_dalvaza_util_NGProfiler.h"

#include <atomic>

static std::atomic<bool> profilerEnabled(false);

JNIEXPORT void JNICALL Java_com_dalvaza_util_NGProfiler_enable_1(JNIEnv*, jclass) {
    profilerEnabled = true;
}

JNIEXPORT void JNICALL Java_com_dalvaza_util_NGProfiler_disable_1(JNIEnv*, jclass) {
    profilerEnabled = false;
}
