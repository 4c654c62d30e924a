// ostools.unix.Unix: process tunings.
#include "gni.h"
#include "com_dalvaza_ostools_unix_Unix.h"

#include <cerrno>
#include <cstring>
#include <malloc.h>
#include <sys/resource.h>

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_unix_Unix_mallopt(JNIEnv*, jclass, jint key, jint value) {
    mallopt(key, value);
}

// Unix.RLIMIT_* (1 = CORE ... 16 = RTTIME) to the system's resources.
static const int resources[] = {-1, RLIMIT_CORE, RLIMIT_CPU, RLIMIT_DATA, RLIMIT_FSIZE, RLIMIT_NOFILE,
                                RLIMIT_STACK, RLIMIT_AS, RLIMIT_RSS, RLIMIT_NPROC, RLIMIT_MEMLOCK, RLIMIT_LOCKS,
                                RLIMIT_SIGPENDING, RLIMIT_MSGQUEUE, RLIMIT_NICE, RLIMIT_RTPRIO, RLIMIT_RTTIME};

JNIEXPORT void JNICALL Java_com_dalvaza_ostools_unix_Unix_setRLimit(JNIEnv* env, jclass, jint resource,
                                                                    jlongArray values) {
    if (resource < 1 || resource > 16 || values == nullptr || env->GetArrayLength(values) != 2) {
        gni::throwJava(env, "java/lang/IllegalArgumentException", "bad resource limit");
        return;
    }
    jlong v[2];
    env->GetLongArrayRegion(values, 0, 2, v);
    struct rlimit limit;
    limit.rlim_cur = v[0] < 0 ? RLIM_INFINITY : (rlim_t)v[0];
    limit.rlim_max = v[1] < 0 ? RLIM_INFINITY : (rlim_t)v[1];
    if (setrlimit(resources[resource], &limit) != 0) {
        gni::throwJava(env, "java/lang/IllegalArgumentException", std::string("setrlimit: ") + strerror(errno));
    }
}

// {current, maximum}, -1 for no limit.
JNIEXPORT jlongArray JNICALL Java_com_dalvaza_ostools_unix_Unix_getRLimit(JNIEnv* env, jclass, jint resource) {
    struct rlimit limit;
    if (resource < 1 || resource > 16 || getrlimit(resources[resource], &limit) != 0) {
        gni::throwJava(env, "java/lang/IllegalArgumentException", "bad resource limit");
        return nullptr;
    }
    jlong v[2] = {limit.rlim_cur == RLIM_INFINITY ? -1 : (jlong)limit.rlim_cur,
                  limit.rlim_max == RLIM_INFINITY ? -1 : (jlong)limit.rlim_max};
    jlongArray result = env->NewLongArray(2);
    if (result != nullptr) env->SetLongArrayRegion(result, 0, 2, v);
    return result;
}
