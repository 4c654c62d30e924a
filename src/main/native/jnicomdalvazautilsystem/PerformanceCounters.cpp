// util.system.PerformanceCounters: CPU, threads, memory and I/O of this process (clock_gettime,
// getrusage, /proc/self).
#include "gni.h"
#include "com_dalvaza_util_system_PerformanceCounters.h"

#include <cstdlib>
#include <dirent.h>
#include <fstream>
#include <sys/resource.h>
#include <sys/times.h>
#include <time.h>
#include <unistd.h>

namespace {

long long threadCpuNs() {
    struct timespec ts;
    clock_gettime(CLOCK_THREAD_CPUTIME_ID, &ts);
    return ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

jlongArray pair(JNIEnv* env, jlong a, jlong b) {
    jlong v[2] = {a, b};
    jlongArray result = env->NewLongArray(2);
    if (result != nullptr) env->SetLongArrayRegion(result, 0, 2, v);
    return result;
}

// The value of "key:" in a /proc file of lines "key: value", or -1.
long long procValue(const char* file, const std::string& key) {
    std::ifstream in(file);
    std::string line;
    while (std::getline(in, line)) {
        if (line.compare(0, key.size(), key) == 0) return atoll(line.c_str() + key.size());
    }
    return -1;
}

}  // namespace

// Milliseconds of CPU of the calling thread.
JNIEXPORT jlong JNICALL Java_com_dalvaza_util_system_PerformanceCounters_getThreadCPUTime(JNIEnv*, jclass) {
    return threadCpuNs() / 1000000;
}

JNIEXPORT jlong JNICALL Java_com_dalvaza_util_system_PerformanceCounters_getThreadCPUTimeNs(JNIEnv*, jclass) {
    return threadCpuNs();
}

// Clock ticks (sysconf(_SC_CLK_TCK) a second) of CPU of all the threads, user and system.
JNIEXPORT jlong JNICALL Java_com_dalvaza_util_system_PerformanceCounters_getTicksCPUTime(JNIEnv*, jclass) {
    struct tms t;
    times(&t);
    return t.tms_utime + t.tms_stime;
}

JNIEXPORT jint JNICALL Java_com_dalvaza_util_system_PerformanceCounters_getThreadCount(JNIEnv*, jclass) {
    return (jint)procValue("/proc/self/status", "Threads:");
}

JNIEXPORT jlongArray JNICALL Java_com_dalvaza_util_system_PerformanceCounters_getProcessCPUTime(JNIEnv* env, jclass) {
    struct rusage u;
    getrusage(RUSAGE_SELF, &u);
    return pair(env, u.ru_stime.tv_sec * 100LL + u.ru_stime.tv_usec / 10000,
                u.ru_utime.tv_sec * 100LL + u.ru_utime.tv_usec / 10000);
}

JNIEXPORT jlongArray JNICALL Java_com_dalvaza_util_system_PerformanceCounters_getProcessMemoryUsage(JNIEnv* env,
                                                                                                   jclass) {
    long long size = 0, resident = 0;
    std::ifstream("/proc/self/statm") >> size >> resident;
    long page = sysconf(_SC_PAGESIZE);
    return pair(env, size * page, resident * page);
}

// Bytes that the process made the storage read and write; -1 where the kernel does not tell.
JNIEXPORT jlongArray JNICALL Java_com_dalvaza_util_system_PerformanceCounters_getProcessMemoryIO(JNIEnv* env, jclass) {
    return pair(env, procValue("/proc/self/io", "read_bytes:"), procValue("/proc/self/io", "write_bytes:"));
}

// Open file descriptors.
JNIEXPORT jlong JNICALL Java_com_dalvaza_util_system_PerformanceCounters_getProcessHandlesCount(JNIEnv*, jclass) {
    DIR* dir = opendir("/proc/self/fd");
    if (dir == nullptr) return -1;
    long count = 0;
    while (struct dirent* e = readdir(dir)) {
        if (e->d_name[0] != '.') count++;
    }
    closedir(dir);
    return count - 1;  // the listing's own
}
