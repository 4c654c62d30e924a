// util.system.Process.getNativeStacks: the native stack of every thread of the process. Each
// thread is asked, by a signal, to take its own backtrace; a thread that does not answer within
// 200 ms (it blocks the signal) is listed without its stack.
#include "gni.h"
#include "com_dalvaza_util_system_Process.h"

#include <atomic>
#include <cerrno>
#include <csignal>
#include <cstdlib>
#include <cstring>
#include <dirent.h>
#include <execinfo.h>
#include <fstream>
#include <mutex>
#include <sys/syscall.h>
#include <unistd.h>

namespace {

std::mutex stacksMutex;
void* frames[64];
std::atomic<int> depth(-1);

void onSignal(int) {
    depth = backtrace(frames, 64);
}

std::string symbols(int n) {
    std::string s;
    char** names = backtrace_symbols(frames, n);
    for (int i = 0; i < n; i++) s += std::string("    ") + (names != nullptr ? names[i] : "?") + "\n";
    free(names);
    return s;
}

}  // namespace

JNIEXPORT jstring JNICALL Java_com_dalvaza_util_system_Process_getNativeStacks(JNIEnv* env, jclass) {
    std::lock_guard<std::mutex> lock(stacksMutex);
    const int sig = SIGRTMIN + 3;
    struct sigaction action, previous;
    memset(&action, 0, sizeof(action));
    action.sa_handler = onSignal;
    sigemptyset(&action.sa_mask);
    if (sigaction(sig, &action, &previous) != 0) {
        gni::throwJava(env, "java/lang/Exception", std::string("sigaction: ") + strerror(errno));
        return nullptr;
    }
    backtrace(frames, 64);  // loads the unwinder outside of any signal handler
    std::string out;
    pid_t pid = getpid();
    pid_t self = (pid_t)syscall(SYS_gettid);
    DIR* tasks = opendir("/proc/self/task");
    while (struct dirent* e = tasks != nullptr ? readdir(tasks) : nullptr) {
        if (e->d_name[0] == '.') continue;
        pid_t tid = atoi(e->d_name);
        std::string name;
        std::ifstream comm(std::string("/proc/self/task/") + e->d_name + "/comm");
        std::getline(comm, name);
        out += "Thread " + std::to_string(tid) + " (" + name + "):\n";
        depth = -1;
        if (tid == self) {
            onSignal(sig);
        } else if (syscall(SYS_tgkill, pid, tid, sig) != 0) {
            out += "    (gone)\n";
            continue;
        }
        for (int i = 0; i < 200 && depth < 0; i++) usleep(1000);
        out += depth < 0 ? "    (no answer)\n" : symbols(depth);
    }
    if (tasks != nullptr) closedir(tasks);
    sigaction(sig, &previous, nullptr);
    return gni::toJava(env, out);
}
