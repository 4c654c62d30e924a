// util.crash.Crash: named crash points. A point registered with an action performs it when it is
// checked: 1 crash (abort), 2 hang the calling thread, 3 hang the whole process (SIGSTOP: every
// thread stops until a SIGCONT).
#include "gni.h"
#include "com_dalvaza_util_crash_Crash.h"

#include <csignal>
#include <cstdio>
#include <cstdlib>
#include <map>
#include <mutex>
#include <unistd.h>

namespace {

std::mutex pointsMutex;
std::map<std::string, int> points;

}  // namespace

JNIEXPORT void JNICALL Java_com_dalvaza_util_crash_Crash_add_1(JNIEnv* env, jclass, jstring point, jint action) {
    std::lock_guard<std::mutex> lock(pointsMutex);
    points[gni::toString(env, point)] = action;
}

JNIEXPORT void JNICALL Java_com_dalvaza_util_crash_Crash_check_1(JNIEnv* env, jclass, jstring jpoint) {
    std::string point = gni::toString(env, jpoint);
    int action;
    {
        std::lock_guard<std::mutex> lock(pointsMutex);
        auto it = points.find(point);
        if (it == points.end()) return;
        action = it->second;
    }
    fprintf(stderr, "crash point %s reached, action %d\n", point.c_str(), action);
    fflush(stderr);
    if (action == 1) abort();
    if (action == 2) for (;;) pause();
    if (action == 3) raise(SIGSTOP);
}
