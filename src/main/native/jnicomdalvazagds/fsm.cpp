// The files of the "fsm" storages that storage/FSMDictionary reads in Java: <base>-fsm, the automaton
// of the keys in the CompactAutomatonUCS2 layout, built by com.dalvaza.ds.fsm.HashAutomatonBuilder
// (libjnicomdalvazadsfsm, driven through JNI; a key's hash is its rank from 1); <base>-data, the values
// in hash order (each of valueLength bytes, or any length with valueLength -1); with valueLength -1,
// <base>-idx, LE64 offsets: value h spans [idx[h], idx[h + 1]) (idx[0] unused).
#include "gds.h"

#include <cstdio>
#include <cstdlib>
#include <unistd.h>

namespace gds {

namespace {

jobject call(JNIEnv* env, jobject o, const char* name, const char* sig, ...) {
    jclass c = env->GetObjectClass(o);
    jmethodID m = env->GetMethodID(c, name, sig);
    env->DeleteLocalRef(c);
    va_list args;
    va_start(args, sig);
    jobject r = env->CallObjectMethodV(o, m, args);
    va_end(args);
    io2::checkJava(env);
    return r;
}

std::string automaton(const std::vector<std::pair<std::string, std::string>>& kvs) {
    JNIEnv* env = io2::currentEnv();
    char path[] = "/tmp/gds-fsm-XXXXXX";
    int fd = mkstemp(path);
    if (fd < 0) io2::throwErrno("cannot create a temporary file");
    ::close(fd);
    struct Unlink {
        const char* p;
        ~Unlink() { unlink(p); }
    } unlinkAtEnd{path};
    size_t maxLen = 1;
    for (const auto& e : kvs) maxLen = std::max(maxLen, e.first.size());
    jclass hc = env->FindClass("com/dalvaza/ds/fsm/HashAutomatonBuilder");
    jclass sc = hc ? env->FindClass("com/dalvaza/util/buffer/SharedBuffer") : nullptr;
    io2::checkJava(env);
    jobject builder = env->NewObject(hc, env->GetMethodID(hc, "<init>", "(Ljava/lang/String;)V"), gni::toJava(env, path));
    io2::checkJava(env);
    jobject shared = env->NewObject(sc, env->GetMethodID(sc, "<init>", "(J)V"), jlong(maxLen));
    io2::checkJava(env);
    jobject bb = call(env, shared, "getByteBuffer", "()Ljava/nio/ByteBuffer;");
    char* p = static_cast<char*>(env->GetDirectBufferAddress(bb));
    jmethodID insert = env->GetMethodID(hc, "insert", "(Lcom/dalvaza/util/buffer/SharedBuffer;)Z");
    jmethodID close = env->GetMethodID(hc, "close", "()Z");
    auto failed = [&]() {
        jstring err = static_cast<jstring>(call(env, builder, "error", "()Ljava/lang/String;"));
        return io2::Error("fsm storage: " + (err ? gni::toString(env, err) : std::string("automaton build failed")));
    };
    for (const auto& e : kvs) {
        memcpy(p, e.first.data(), e.first.size());
        env->DeleteLocalRef(call(env, bb, "limit", "(I)Ljava/nio/Buffer;", jint(e.first.size())));
        env->DeleteLocalRef(call(env, bb, "position", "(I)Ljava/nio/Buffer;", jint(0)));
        jboolean ok = env->CallBooleanMethod(builder, insert, shared);
        io2::checkJava(env);
        if (!ok) throw failed();
    }
    jboolean ok = env->CallBooleanMethod(builder, close);
    io2::checkJava(env);
    if (!ok) throw failed();
    for (jobject o : {shared, builder}) {
        jclass c = env->GetObjectClass(o);
        env->CallVoidMethod(o, env->GetMethodID(c, "destroy", "()V"));
        env->DeleteLocalRef(c);
        io2::checkJava(env);
    }
    std::string s;
    FILE* f = fopen(path, "rb");
    if (f == nullptr) io2::throwErrno("cannot read the automaton " + std::string(path));
    char b[65536];
    while (size_t n = fread(b, 1, sizeof b, f)) s.append(b, n);
    fclose(f);
    return s;
}

}  // namespace

std::vector<std::pair<std::string, std::string>> fsmFiles(const std::string& base, const StorageParams& p,
                                                          const std::vector<std::pair<std::string, std::string>>& kvs) {
    std::vector<std::pair<std::string, std::string>> files = {{base + "-fsm", automaton(kvs)}};
    if (p.valueLength == 0) return files;
    std::string data, idx(8, '\0');
    for (const auto& e : kvs) {
        if (p.valueLength < 0) {
            idx.append(8, '\0');
            io2::encode(data.size(), 8, io2::LE, &idx[idx.size() - 8]);
            data += e.second;
        } else {
            data += e.second.substr(0, p.valueLength) + std::string(p.valueLength - std::min<size_t>(p.valueLength, e.second.size()), '\0');
        }
    }
    files.push_back({base + "-data", data});
    if (p.valueLength < 0) {
        idx.append(8, '\0');
        io2::encode(data.size(), 8, io2::LE, &idx[idx.size() - 8]);
        files.push_back({base + "-idx", idx});
    }
    return files;
}

}  // namespace gds
