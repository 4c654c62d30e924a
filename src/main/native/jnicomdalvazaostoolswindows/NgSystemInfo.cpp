// ostools.windows.NgSystemInfo: processors and memory of the machine.
#include "wjni.h"
#include "com_dalvaza_ostools_windows_NgSystemInfo.h"

#include <psapi.h>

using namespace wjni;

JNIEXPORT jint JNICALL Java_com_dalvaza_ostools_windows_NgSystemInfo_getNbProcessors(JNIEnv*, jclass) {
    SYSTEM_INFO info;
    GetSystemInfo(&info);
    return (jint)info.dwNumberOfProcessors;
}

JNIEXPORT jlong JNICALL Java_com_dalvaza_ostools_windows_NgSystemInfo_getPhysicalMemory(JNIEnv*, jclass) {
    MEMORYSTATUSEX status;
    status.dwLength = sizeof(status);
    GlobalMemoryStatusEx(&status);
    return (jlong)status.ullTotalPhys;
}

JNIEXPORT jobject JNICALL Java_com_dalvaza_ostools_windows_NgSystemInfo_getMemoryInfos(JNIEnv* env, jclass) {
    MEMORYSTATUSEX status;
    status.dwLength = sizeof(status);
    if (!GlobalMemoryStatusEx(&status)) {
        throwError(env, "java/lang/IllegalStateException", "GlobalMemoryStatusEx");
        return nullptr;
    }
    PERFORMANCE_INFORMATION performance = {};
    GetPerformanceInfo(&performance, sizeof(performance));
    jclass c = env->FindClass("com/dalvaza/ostools/windows/MemoryInfos");
    jobject infos = env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
    if (infos == nullptr) return nullptr;
    // The page file figures count the physical memory too: the swap is the rest.
    long long swapSize = (long long)status.ullTotalPageFile - (long long)status.ullTotalPhys;
    long long swapFree = (long long)status.ullAvailPageFile - (long long)status.ullAvailPhys;
    const struct {
        const char* setter;
        long long value;
    } values[] = {
        {"setSwapSize", swapSize > 0 ? swapSize : 0},
        {"setSwapFree", swapFree > 0 ? swapFree : 0},
        {"setPhysicalSize", (long long)status.ullTotalPhys},
        {"setPhysicalFree", (long long)status.ullAvailPhys},
        {"setPhysicalCachedAndBuffers", (long long)performance.SystemCache * (long long)performance.PageSize},
        {"setTotalVirtualSize", (long long)status.ullTotalVirtual},
        {"setFreeVirtual", (long long)status.ullAvailVirtual},
    };
    for (const auto& v : values) env->CallVoidMethod(infos, env->GetMethodID(c, v.setter, "(J)V"), (jlong)v.value);
    return infos;
}
