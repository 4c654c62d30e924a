// util.system.Memory and MemoryDiff: the live blocks of the project's allocator (gni/memory.cpp),
// by allocation site. Without debugmalloc (NG=debugmalloc) there is nothing to show and the
// dumps throw NoSuchMethodException.
#include "gni.h"
#include "com_dalvaza_util_system_Memory.h"
#include "com_dalvaza_util_system_MemoryDiff.h"

#include <cstdio>
#include <ctime>

namespace {

bool requireDebugging(JNIEnv* env) {
    if (gni::memory::debugging()) return true;
    gni::throwJava(env, "java/lang/NoSuchMethodException", "debugmalloc is not enabled (NG=debugmalloc)");
    return false;
}

// Usage by site when the diff was last taken.
struct Snapshot : gni::Object {
    long long minBytes;
    int minBlocks;
    std::map<std::string, gni::memory::Usage> sites;

    bool shown(const gni::memory::Usage& u) const { return u.bytes >= minBytes && u.blocks >= minBlocks; }
};

}  // namespace

JNIEXPORT jboolean JNICALL Java_com_dalvaza_util_system_Memory_debuggingIsEnabled(JNIEnv*, jclass) {
    return gni::memory::debugging();
}

JNIEXPORT jboolean JNICALL Java_com_dalvaza_util_system_Memory_check(JNIEnv* env, jclass) {
    if (!requireDebugging(env)) return false;
    return gni::memory::check();
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_util_system_Memory_dump(JNIEnv* env, jclass, jboolean stacks) {
    if (!requireDebugging(env)) return nullptr;
    return gni::toJava(env, gni::memory::dump(stacks));
}

JNIEXPORT jstring JNICALL Java_com_dalvaza_util_system_Memory_dumpSorted(JNIEnv* env, jclass, jlong minBytes,
                                                                         jint minBlocks, jboolean stacks) {
    if (!requireDebugging(env)) return nullptr;
    return gni::toJava(env, gni::memory::dumpSorted(minBytes, minBlocks, stacks));
}

JNIEXPORT void JNICALL Java_com_dalvaza_util_system_Memory_dumpObjectsRegistry(JNIEnv*, jclass) {
    fprintf(stderr, "Live native objects:\n%s", gni::memory::objectsRegistry().c_str());
    fflush(stderr);
}

JNIEXPORT void JNICALL Java_com_dalvaza_util_system_MemoryDiff_init(JNIEnv* env, jobject self, jlong minBytes,
                                                                   jint minBlocks) {
    if (!requireDebugging(env)) return;
    Snapshot* s = new Snapshot();
    s->minBytes = minBytes;
    s->minBlocks = minBlocks;
    gni::memory::usageBySite(s->sites, false);
    delete gni::getObject(env, self);
    gni::setObject(env, self, s);
}

// One line per change since the last diff: '>' new site, '<' site gone, '+' grown, '-' shrunk,
// then a '?' title line.
JNIEXPORT jstring JNICALL Java_com_dalvaza_util_system_MemoryDiff_diff(JNIEnv* env, jobject self) {
    if (!requireDebugging(env)) return nullptr;
    Snapshot* s = gni::get<Snapshot>(env, self);
    if (s == nullptr) {
        gni::throwJava(env, "java/lang/IllegalStateException", "MemoryDiff was freed");
        return nullptr;
    }
    std::map<std::string, gni::memory::Usage> now;
    gni::memory::usageBySite(now, false);
    std::string out;
    long long total = 0;
    auto line = [&out](char type, const gni::memory::Usage& u, long long delta, const std::string& site) {
        out += type + std::to_string(u.bytes) + " bytes in " + std::to_string(u.blocks) + " blocks (" +
               (delta >= 0 ? "+" : "") + std::to_string(delta) + ") at " + site + "\n";
    };
    for (auto& n : now) {
        auto old = s->sites.find(n.first);
        if (old == s->sites.end()) {
            if (s->shown(n.second)) line('>', n.second, n.second.bytes, n.first);
        } else if (n.second.bytes != old->second.bytes && (s->shown(n.second) || s->shown(old->second))) {
            line(n.second.bytes > old->second.bytes ? '+' : '-', n.second, n.second.bytes - old->second.bytes, n.first);
        }
        total += n.second.bytes - (old == s->sites.end() ? 0 : old->second.bytes);
    }
    for (auto& o : s->sites) {
        if (now.find(o.first) == now.end()) {
            if (s->shown(o.second)) line('<', o.second, -o.second.bytes, o.first);
            total -= o.second.bytes;
        }
    }
    time_t t = time(nullptr);
    char when[32];
    strftime(when, sizeof(when), "%Y-%m-%d %H:%M:%S", localtime(&t));
    out += std::string("?") + when + ": " + (total >= 0 ? "+" : "") + std::to_string(total) + " bytes\n";
    s->sites.swap(now);
    return gni::toJava(env, out);
}

JNIEXPORT void JNICALL Java_com_dalvaza_util_system_MemoryDiff_free(JNIEnv* env, jobject self) {
    delete gni::getObject(env, self);
    gni::setObject(env, self, nullptr);
}
