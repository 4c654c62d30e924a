// Natives of exa.io2.Selector: a wait on several Selectable objects (events, channels, HTTP
// connections, servers) with a time-out.
#include "net.h"
#include "exa_io2_Selector.h"

#include <cerrno>
#include <chrono>
#include <poll.h>

using namespace io2;

// status[i] becomes 1 for each object that is ready (readable, or closed), else 0; returns their
// number, 0 once waitMillis ms have passed (-1: no limit).
extern "C" JNIEXPORT jint JNICALL Java_exa_io2_Selector_select(JNIEnv* env, jclass, jobjectArray channels, jintArray status, jint waitMillis) {
    return guard(env, [&]() -> jint {
        if (channels == nullptr || status == nullptr) throw Error("null array", "java/lang/NullPointerException");
        jsize n = env->GetArrayLength(channels);
        if (env->GetArrayLength(status) < n) throw Error("status array too short", "java/lang/IllegalArgumentException");
        std::vector<jint> ready(n, 0);
        std::vector<struct pollfd> fds;
        std::vector<jsize> index;
        int count = 0;
        for (jsize i = 0; i < n; i++) {
            jobject o = env->GetObjectArrayElement(channels, i);
            auto* s = o == nullptr ? nullptr : dynamic_cast<Selectable*>(gni::getObject(env, o));
            env->DeleteLocalRef(o);
            if (s == nullptr) continue;
            if (s->readyNow() || s->pollFd() < 0) {
                ready[i] = 1, count++;
                continue;
            }
            fds.push_back({s->pollFd(), POLLIN, 0});
            index.push_back(i);
        }
        auto deadline = std::chrono::steady_clock::now() + std::chrono::milliseconds(std::max(waitMillis, 0));
        for (;;) {
            int timeout = count > 0 ? 0 : waitMillis < 0 ? -1 : int(std::max<long long>(0,
                std::chrono::duration_cast<std::chrono::milliseconds>(deadline - std::chrono::steady_clock::now()).count()));
            int r = poll(fds.data(), fds.size(), timeout);
            if (r >= 0) break;
            if (errno != EINTR) throwErrno("poll");
        }
        for (size_t k = 0; k < fds.size(); k++)
            if (fds[k].revents != 0) ready[index[k]] = 1, count++;
        env->SetIntArrayRegion(status, 0, n, ready.data());
        return count;
    });
}
