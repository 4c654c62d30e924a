// ostools.Kernel: the version of the running kernel (uname).
#include "gni.h"
#include "com_dalvaza_ostools_Kernel.h"

#include <cstdlib>
#include <sys/utsname.h>

namespace {

// Number n (0: major, 1: minor) of the release "M.m.p-...".
int releaseNumber(int n) {
    struct utsname u;
    if (uname(&u) != 0) return 0;
    char* p = u.release;
    long value = strtol(p, &p, 10);
    for (int i = 0; i < n && *p == '.'; i++) value = strtol(p + 1, &p, 10);
    return (int)value;
}

}  // namespace

JNIEXPORT jint JNICALL Java_com_dalvaza_ostools_Kernel_versionMajor(JNIEnv*, jclass) {
    return releaseNumber(0);
}

JNIEXPORT jint JNICALL Java_com_dalvaza_ostools_Kernel_versionMinor(JNIEnv*, jclass) {
    return releaseNumber(1);
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_ostools_Kernel_version(JNIEnv* env, jclass) {
    struct utsname u;
    if (uname(&u) != 0) return nullptr;
    return gni::toJava(env, std::string(u.sysname) + " " + u.release);
}
