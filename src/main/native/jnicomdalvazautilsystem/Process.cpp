// util.system.Process and AtExit: facts about the running process.
#include "gni.h"
#include "com_dalvaza_util_system_Process.h"
#include "com_dalvaza_util_system_AtExit.h"

#include <atomic>
#include <cstdio>
#include <cstdlib>
#include <pwd.h>
#include <sys/utsname.h>
#include <unistd.h>

JNIEXPORT jlong JNICALL Java_com_dalvaza_util_system_Process_getPid(JNIEnv*, jclass) {
    return getpid();
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_util_system_Process_is32Bit(JNIEnv*, jclass) {
    return sizeof(void*) == 4;
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_util_system_Process_getUsername(JNIEnv* env, jclass) {
    struct passwd pw, *result = nullptr;
    char buffer[4096];
    if (getpwuid_r(geteuid(), &pw, buffer, sizeof(buffer), &result) == 0 && result != nullptr) {
        return gni::toJava(env, pw.pw_name);
    }
    const char* user = getenv("USER");
    return user != nullptr ? gni::toJava(env, user) : nullptr;
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_util_system_Process_getHostname(JNIEnv* env, jclass) {
    char name[256];
    if (gethostname(name, sizeof(name)) != 0) return nullptr;
    name[sizeof(name) - 1] = 0;
    return gni::toJava(env, name);
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_util_system_Process_getKernelVersionString(JNIEnv* env, jclass) {
    struct utsname u;
    if (uname(&u) != 0) return nullptr;
    return gni::toJava(env, std::string(u.sysname) + " " + u.release + " " + u.version);
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_util_system_Process_getArchitecture(JNIEnv* env, jclass) {
    struct utsname u;
    if (uname(&u) != 0) return nullptr;
    return gni::toJava(env, u.machine);
}

JNIEXPORT void JNICALL Java_com_dalvaza_util_system_Process_nativeAssert(JNIEnv*, jclass, jboolean test) {
    if (!test) {
        fprintf(stderr, "native assertion failed, aborting\n");
        fflush(stderr);
        abort();
    }
}

// AtExit: while registered, an exit() that does not come through the Java shutdown sequence
// (whose last hook unregisters) is reported on stderr.
static std::atomic<bool> atExitArmed(false);

static void onExit() {
    if (atExitArmed) {
        fprintf(stderr, "exit() called from native code, outside of the Java shutdown sequence\n");
        fflush(stderr);
    }
}

JNIEXPORT void JNICALL Java_com_dalvaza_util_system_AtExit_register(JNIEnv*, jclass) {
    static bool installed = atexit(onExit) == 0;
    atExitArmed = installed;
}

JNIEXPORT void JNICALL Java_com_dalvaza_util_system_AtExit_unregister(JNIEnv*, jclass) {
    atExitArmed = false;
}
