// util.system.Process: the natives that end the process on purpose, and a plain sleep.
#include "gni.h"
#include "com_dalvaza_util_system_Process.h"

#include <csignal>
#include <cstdlib>
#include <ctime>

JNIEXPORT void JNICALL Java_com_dalvaza_util_system_Process_nativeAbort(JNIEnv*, jclass) {
    abort();
}

JNIEXPORT void JNICALL Java_com_dalvaza_util_system_Process_nativeSegv(JNIEnv*, jclass) {
    volatile int* volatile p = nullptr;
    *p = 0;
}

// An integer division by zero raises SIGFPE, also on processors whose division does not trap
// (Arm gives 0).
JNIEXPORT jint JNICALL Java_com_dalvaza_util_system_Process_nativeIntDiv(JNIEnv*, jclass, jint x, jint y) {
    if (y == 0) raise(SIGFPE);
    volatile jint divisor = y;
    return x / divisor;
}

JNIEXPORT void JNICALL Java_com_dalvaza_util_system_Process_nativeSleep(JNIEnv*, jclass, jint timeOutMillis) {
    struct timespec t = {timeOutMillis / 1000, (timeOutMillis % 1000) * 1000000L};
    while (nanosleep(&t, &t) != 0) {
    }
}
