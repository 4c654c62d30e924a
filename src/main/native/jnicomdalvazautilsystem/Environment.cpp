// util.system.Environment: the environment of the process itself (not the copy that
// System.getenv took at start).
#include "gni.h"
#include "com_dalvaza_util_system_Environment.h"

#include <cstdlib>

// A null value removes the variable.
JNIEXPORT void JNICALL Java_com_dalvaza_util_system_Environment_set(JNIEnv* env, jclass, jstring name, jstring value) {
    std::string n = gni::toString(env, name);
    if (value == nullptr) unsetenv(n.c_str());
    else setenv(n.c_str(), gni::toString(env, value).c_str(), 1);
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_util_system_Environment_get(JNIEnv* env, jclass, jstring name) {
    const char* value = getenv(gni::toString(env, name).c_str());
    return value != nullptr ? gni::toJava(env, value) : nullptr;
}
