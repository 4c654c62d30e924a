// NGProfiler: named timers per thread, nested into a call tree (a timer started with stack=false
// sits at the root). Each thread accumulates its own tree; mergeToGlobal adds it to the global
// tree. The getters print one of them: accumulate=true is the calling thread's, false the global.
#include "gni.h"
#include "com_dalvaza_util_NGProfiler.h"

#include <algorithm>
#include <atomic>
#include <cstdio>
#include <ctime>
#include <map>
#include <memory>
#include <mutex>
#include <vector>

namespace {

std::atomic<bool> profilerEnabled(false);

struct Node {
    long long count = 0;
    long long wallNs = 0;
    long long cpuNs = 0;
    bool cpu = false;
    std::map<std::string, std::unique_ptr<Node>> children;

    Node& child(const std::string& name) {
        std::unique_ptr<Node>& c = children[name];
        if (!c) c.reset(new Node());
        return *c;
    }

    void add(const Node& other) {
        count += other.count;
        wallNs += other.wallNs;
        cpuNs += other.cpuNs;
        cpu = cpu || other.cpu;
        for (auto& c : other.children) child(c.first).add(*c.second);
    }

    void reset() {
        count = wallNs = cpuNs = 0;
        for (auto& c : children) c.second->reset();
    }
};

struct Frame {
    Node* node;
    long long wall;
    long long cpu;
};

struct ThreadProfile {
    Node root;
    std::vector<Frame> frames;
};

thread_local ThreadProfile threadProfile;
std::mutex globalMutex;
Node globalRoot;

long long now(clockid_t clock) {
    struct timespec ts;
    clock_gettime(clock, &ts);
    return ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

std::string times(const Node& n, long long parentWallNs) {
    char buf[160];
    snprintf(buf, sizeof(buf), "%lld calls, %.3f ms", n.count, n.wallNs / 1e6);
    std::string s = buf;
    if (parentWallNs > 0) {
        snprintf(buf, sizeof(buf), " (%.1f%%)", 100.0 * n.wallNs / parentWallNs);
        s += buf;
    }
    if (n.cpu) {
        snprintf(buf, sizeof(buf), ", cpu %.3f ms", n.cpuNs / 1e6);
        s += buf;
    }
    return s;
}

void stackLines(const Node& n, const std::string& path, std::vector<std::pair<long long, std::string>>& out) {
    for (auto& c : n.children) {
        std::string p = path.empty() ? c.first : path + " > " + c.first;
        out.push_back(std::make_pair(c.second->wallNs, p + ": " + times(*c.second, 0)));
        stackLines(*c.second, p, out);
    }
}

void treeLines(const Node& n, int depth, long long parentWallNs, std::string& out) {
    for (auto& c : n.children) {
        out += std::string(depth * 2, ' ') + c.first + ": " + times(*c.second, parentWallNs) + "\n";
        treeLines(*c.second, depth + 1, c.second->wallNs, out);
    }
}

// Runs f on the tree asked for, with the global one locked.
template <class F>
auto withTree(bool accumulate, F f) -> decltype(f(globalRoot)) {
    if (accumulate) return f(threadProfile.root);
    std::lock_guard<std::mutex> lock(globalMutex);
    return f(globalRoot);
}

}  // namespace

JNIEXPORT void JNICALL Java_com_dalvaza_util_NGProfiler_enable_1(JNIEnv*, jclass) {
    profilerEnabled = true;
}

JNIEXPORT void JNICALL Java_com_dalvaza_util_NGProfiler_disable_1(JNIEnv*, jclass) {
    profilerEnabled = false;
}

JNIEXPORT void JNICALL Java_com_dalvaza_util_NGProfiler_startTimer_1(JNIEnv* env, jclass, jstring name, jboolean stack,
                                                                   jboolean cpu, jint) {
    if (!profilerEnabled) return;
    ThreadProfile& tp = threadProfile;
    Node& parent = (stack && !tp.frames.empty()) ? *tp.frames.back().node : tp.root;
    Node& node = parent.child(gni::toString(env, name));
    node.cpu = node.cpu || cpu;
    tp.frames.push_back(Frame{&node, now(CLOCK_MONOTONIC), cpu ? now(CLOCK_THREAD_CPUTIME_ID) : -1});
}

JNIEXPORT void JNICALL Java_com_dalvaza_util_NGProfiler_stopTimer_1(JNIEnv*, jclass) {
    ThreadProfile& tp = threadProfile;
    if (tp.frames.empty()) return;
    Frame f = tp.frames.back();
    tp.frames.pop_back();
    f.node->count++;
    f.node->wallNs += now(CLOCK_MONOTONIC) - f.wall;
    if (f.cpu >= 0) f.node->cpuNs += now(CLOCK_THREAD_CPUTIME_ID) - f.cpu;
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_util_NGProfiler_getStack(JNIEnv* env, jclass, jboolean accumulate) {
    std::vector<std::pair<long long, std::string>> lines;
    withTree(accumulate, [&lines](Node& root) { stackLines(root, "", lines); return 0; });
    std::stable_sort(lines.begin(), lines.end(),
                     [](const std::pair<long long, std::string>& a, const std::pair<long long, std::string>& b) {
                         return a.first > b.first;
                     });
    std::string out;
    for (auto& l : lines) out += l.second + "\n";
    return gni::toJava(env, out);
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_util_NGProfiler_getCallTree(JNIEnv* env, jclass, jboolean accumulate) {
    std::string out;
    withTree(accumulate, [&out](Node& root) { treeLines(root, 0, 0, out); return 0; });
    return gni::toJava(env, out);
}

JNIEXPORT void JNICALL Java_com_dalvaza_util_NGProfiler_clear(JNIEnv*, jclass, jboolean accumulate) {
    if (accumulate && !threadProfile.frames.empty()) {
        threadProfile.root.reset();  // open timers still point at their nodes
        return;
    }
    withTree(accumulate, [](Node& root) {
        root.children.clear();
        return 0;
    });
}

JNIEXPORT void JNICALL Java_com_dalvaza_util_NGProfiler_mergeToGlobal(JNIEnv*, jclass) {
    std::lock_guard<std::mutex> lock(globalMutex);
    globalRoot.add(threadProfile.root);
}
