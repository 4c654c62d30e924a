// util.SystemUtils: the nice value (-20..20) of the calling thread or of every thread of the
// process. A value this process may not take (raising the priority without the right) is left.
#include "gni.h"
#include "com_dalvaza_util_SystemUtils.h"

#include <cstdlib>
#include <dirent.h>
#include <sys/resource.h>
#include <sys/syscall.h>
#include <unistd.h>

JNIEXPORT void JNICALL Java_com_dalvaza_util_SystemUtils_setThreadPriority(JNIEnv*, jclass, jint prio) {
    setpriority(PRIO_PROCESS, syscall(SYS_gettid), prio);
}

JNIEXPORT void JNICALL Java_com_dalvaza_util_SystemUtils_setProcessPriority(JNIEnv*, jclass, jint prio) {
    DIR* dir = opendir("/proc/self/task");
    if (dir == nullptr) {
        setpriority(PRIO_PROCESS, 0, prio);
        return;
    }
    while (struct dirent* e = readdir(dir)) {
        if (e->d_name[0] != '.') setpriority(PRIO_PROCESS, atoi(e->d_name), prio);
    }
    closedir(dir);
}
