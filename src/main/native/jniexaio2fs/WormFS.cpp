// exa.io2.fs.WormFS: the natives that every WormFS shares, over the wormfs::FS of the object
// (local, memory, sub or aggregated), and the commit protocol of wormfs.h.
#include "wormfs.h"
#include "exa_io2_fs_WormFS.h"

#include <algorithm>
#include <cerrno>
#include <csignal>
#include <unistd.h>

using namespace io2;

namespace wormfs {

NewFile::~NewFile() {
    if (proxy) try { currentEnv()->DeleteWeakGlobalRef(proxy); } catch (...) {}
}

void NewFile::commit() {
    if (done) throw Error("file " + path + " was already committed or aborted");
    finish();
    publish();
    done = true;
    if (afterPublish) afterPublish();
}

void NewFile::abort() {
    if (done) return;
    if (!closed) close();
    discard();
    done = true;
}

OpenFile::~OpenFile() {
    if (proxy) try { currentEnv()->DeleteWeakGlobalRef(proxy); } catch (...) {}
}

void OpenFile::release(JNIEnv* env) {
    close();
    if (!proxy) return;
    jobject p = env->NewLocalRef(proxy);
    if (p) gni::setObject(env, p, nullptr);
    env->DeleteWeakGlobalRef(proxy);
    proxy = nullptr;
}

RangeFile::RangeFile(std::unique_ptr<OpenFile> in, int64_t offset, int64_t size)
    : OpenFile(0), in(std::move(in)), offset(offset), size(size) {
    this->in->seekTo(offset);
}

size_t RangeFile::backendRead(char* dst, size_t n) {
    size_t k = in->readSome(dst, size_t(std::min<int64_t>(int64_t(n), size - at)));
    at += int64_t(k);
    return k;
}

void RangeFile::backendSeekTo(int64_t o) {
    if (o < 0 || o > size) throw Error("seek outside the file");
    in->seekTo(offset + o);
    at = o;
}

std::string FS::norm(const std::string& p) {
    std::string out;
    for (size_t i = 0, j; i < p.size(); i = j + 1) {
        j = std::min(p.find_first_of("/\\", i), p.size());
        std::string part = p.substr(i, j - i);
        if (part == "..") throw Error("invalid WormFS path: " + p, "java/lang/IllegalArgumentException");
        if (!part.empty() && part != ".") out += "/" + part;
    }
    return out;
}

void FS::writable() const {
    if (readOnly) throw Error("WormFS is read-only");
}

void FS::commit(const std::vector<Atom*>& atoms) {
    writable();
    for (Atom* a : atoms) a->finish();
    for (Atom* a : atoms)
        for (NewFile* f : a->files()) f->commit();
}

void FS::abort(const std::vector<Atom*>& atoms) {
    for (Atom* a : atoms)
        for (NewFile* f : a->files()) f->abort();
}

std::unique_ptr<NewFile> FS::copy(const std::string& src, const std::string& dst) {
    writable();
    Entry e;
    std::string from = norm(src), to = norm(dst);
    if (stat(to, e) && e.dir) to += "/" + from.substr(from.rfind('/') + 1);
    std::unique_ptr<OpenFile> in = open(from, -1);
    std::unique_ptr<NewFile> out = create(to, Write | Create | Reset, -1);
    std::vector<char> b(65536);
    while (size_t k = in->readSome(b.data(), b.size())) out->write(b.data(), k);
    out->finish();
    return out;
}

bool leftByDeadProcess(const std::string& tmpName) {
    long pid = atol(tmpName.c_str());
    return pid > 0 && pid != getpid() && kill(pid, 0) != 0 && errno == ESRCH;
}

FS* fs(JNIEnv* env, jobject o) {
    FS* f = o ? dynamic_cast<FS*>(gni::getObject(env, o)) : nullptr;
    if (f == nullptr) throw Error("WormFS is closed");
    return f;
}

FSRef::~FSRef() {
    try { currentEnv()->DeleteGlobalRef(ref); } catch (...) {}
}

std::vector<std::string> strings(JNIEnv* env, jobjectArray a) {
    std::vector<std::string> v;
    for (jsize i = 0, n = a ? env->GetArrayLength(a) : 0; i < n; i++) {
        jstring s = static_cast<jstring>(env->GetObjectArrayElement(a, i));
        v.push_back(gni::toString(env, s));
        env->DeleteLocalRef(s);
    }
    return v;
}

jobjectArray toJava(JNIEnv* env, const std::vector<std::string>& v) {
    jobjectArray out = env->NewObjectArray(v.size(), env->FindClass("java/lang/String"), nullptr);
    checkJava(env);
    for (size_t i = 0; i < v.size(); i++) {
        jstring s = gni::toJava(env, v[i]);
        env->SetObjectArrayElement(out, i, s);
        env->DeleteLocalRef(s);
    }
    return out;
}

jobject newEntry(JNIEnv* env, const Entry& x) {
    jclass c = env->FindClass("exa/io2/fs/WormFSDEntry");
    jobject e = env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
    checkJava(env);
    jstring p = gni::toJava(env, x.path.empty() ? "/" : x.path);
    env->CallVoidMethod(e, env->GetMethodID(c, "setContent", "(ZLjava/lang/String;JJJJ)V"), jboolean(x.dir), p,
                        jlong(x.modified), jlong(x.changed), jlong(x.accessed), jlong(x.size));
    env->DeleteLocalRef(p);
    env->DeleteLocalRef(c);
    checkJava(env);
    return e;
}

jobject newWriter(JNIEnv* env, std::unique_ptr<NewFile> f) {
    jclass c = env->FindClass("exa/io2/fs/WormFSWriter");
    jobject o = env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
    env->DeleteLocalRef(c);
    checkJava(env);
    f->proxy = env->NewWeakGlobalRef(o);
    gni::setObject(env, o, f.release());
    return o;
}

std::vector<Atom*> atoms(JNIEnv* env, jobjectArray a) {
    std::vector<Atom*> v;
    for (jsize i = 0, n = a ? env->GetArrayLength(a) : 0; i < n; i++) {
        jobject o = env->GetObjectArrayElement(a, i);
        Atom* atom = o ? dynamic_cast<Atom*>(gni::getObject(env, o)) : nullptr;
        env->DeleteLocalRef(o);
        if (atom == nullptr) throw Error("WormFS atom is closed or unknown");
        v.push_back(atom);
    }
    return v;
}

}  // namespace wormfs

using namespace wormfs;

namespace {

jobjectArray writers(JNIEnv* env, std::vector<std::unique_ptr<NewFile>>& files) {
    jobjectArray out = env->NewObjectArray(files.size(), env->FindClass("exa/io2/fs/WormFSWriter"), nullptr);
    checkJava(env);
    for (size_t i = 0; i < files.size(); i++) {
        jobject o = newWriter(env, std::move(files[i]));
        env->SetObjectArrayElement(out, i, o);
        env->DeleteLocalRef(o);
    }
    return out;
}

template <class T, class F> T withStat(JNIEnv* env, jobject self, jstring path, T missing, F f) {
    return guard(env, [&]() -> T {
        Entry e;
        return fs(env, self)->stat(FS::norm(gni::toString(env, path)), e) ? f(e) : missing;
    });
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFS_cleanup(JNIEnv* env, jobject self, jstring path) {
    guard(env, [&] { fs(env, self)->cleanup(path ? FS::norm(gni::toString(env, path)) : ""); });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFS_prune(JNIEnv* env, jobject self, jstring path) {
    guard(env, [&] {
        FS* f = fs(env, self);
        f->writable();
        f->prune(FS::norm(gni::toString(env, path)));
    });
}

// Deletions are done when unlink returns, on every backend of this library.
JNIEXPORT void JNICALL Java_exa_io2_fs_WormFS_ensureDeletion(JNIEnv* env, jobject self, jstring) {
    guard(env, [&] { fs(env, self); });
}

JNIEXPORT jobjectArray JNICALL Java_exa_io2_fs_WormFS_newFiles(JNIEnv* env, jobject self, jobjectArray names, jint access, jlong buffer) {
    return guard(env, [&]() -> jobjectArray {
        FS* f = fs(env, self);
        f->writable();
        std::vector<std::unique_ptr<NewFile>> files;
        for (auto& p : strings(env, names)) files.push_back(f->create(FS::norm(p), access, long(buffer)));
        return writers(env, files);
    });
}

JNIEXPORT jobjectArray JNICALL Java_exa_io2_fs_WormFS_openFiles(JNIEnv* env, jobject self, jobjectArray names, jint, jlong buffer) {
    return guard(env, [&]() -> jobjectArray {
        FS* f = fs(env, self);
        std::vector<std::string> paths = strings(env, names);
        jclass ci = env->FindClass("exa/io2/fs/WormFSReaderInternal");
        jclass cr = env->FindClass("exa/io2/fs/WormFSReader");
        jmethodID ctor = env->GetMethodID(ci, "<init>", "()V");
        jmethodID getReader = env->GetMethodID(ci, "getReader", "()Lexa/io2/fs/WormFSReader;");
        jobjectArray out = env->NewObjectArray(paths.size(), cr, nullptr);
        checkJava(env);
        for (size_t i = 0; i < paths.size(); i++) {
            std::unique_ptr<OpenFile> r = f->open(FS::norm(paths[i]), long(buffer));
            jobject internal = env->NewObject(ci, ctor);
            checkJava(env);
            gni::setObject(env, internal, r.release());
            jobject reader = env->CallObjectMethod(internal, getReader);
            checkJava(env);
            env->SetObjectArrayElement(out, i, reader);
            env->DeleteLocalRef(reader);
            env->DeleteLocalRef(internal);
        }
        return out;
    });
}

JNIEXPORT jobject JNICALL Java_exa_io2_fs_WormFS_copyFile(JNIEnv* env, jobject self, jstring src, jstring dst) {
    return guard(env, [&]() -> jobject { return newWriter(env, fs(env, self)->copy(gni::toString(env, src), gni::toString(env, dst))); });
}

// A copy whose commit also removes the source.
JNIEXPORT jobject JNICALL Java_exa_io2_fs_WormFS_moveFile(JNIEnv* env, jobject self, jstring src, jstring dst) {
    return guard(env, [&]() -> jobject {
        FS* f = fs(env, self);
        std::string from = FS::norm(gni::toString(env, src));
        std::unique_ptr<NewFile> n = f->copy(from, gni::toString(env, dst));
        n->afterPublish = [f, from] { f->remove(from); };
        return newWriter(env, std::move(n));
    });
}

JNIEXPORT jboolean JNICALL Java_exa_io2_fs_WormFS_atomicMoveDirectory(JNIEnv* env, jobject self, jstring src, jstring dst) {
    return guard(env, [&]() -> jboolean {
        FS* f = fs(env, self);
        f->writable();
        return f->moveDirectory(FS::norm(gni::toString(env, src)), FS::norm(gni::toString(env, dst)));
    });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFS_commitAtoms(JNIEnv* env, jobject self, jobjectArray a) {
    guard(env, [&] { fs(env, self)->commit(atoms(env, a)); });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFS_commitFiles(JNIEnv* env, jobject self, jobjectArray files) {
    Java_exa_io2_fs_WormFS_commitAtoms(env, self, files);
}

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFS_commitAtom(JNIEnv* env, jobject self, jobject atom) {
    guard(env, [&] {
        jobjectArray a = env->NewObjectArray(1, env->FindClass("exa/io2/fs/WormFSAtom"), atom);
        checkJava(env);
        fs(env, self)->commit(atoms(env, a));
    });
}

// Writes the atoms to stable storage, still unpublished.
JNIEXPORT void JNICALL Java_exa_io2_fs_WormFS_preSyncAtoms(JNIEnv* env, jobject self, jobjectArray a) {
    guard(env, [&] {
        fs(env, self)->writable();
        for (Atom* atom : atoms(env, a)) atom->finish();
    });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFS_abortAtoms(JNIEnv* env, jobject self, jobjectArray a) {
    guard(env, [&] { fs(env, self)->abort(atoms(env, a)); });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFS_abortFiles(JNIEnv* env, jobject self, jobjectArray files) {
    Java_exa_io2_fs_WormFS_abortAtoms(env, self, files);
}

JNIEXPORT jobjectArray JNICALL Java_exa_io2_fs_WormFS_list(JNIEnv* env, jobject self, jstring dir, jboolean recurse, jboolean, jboolean follow) {
    return guard(env, [&]() -> jobjectArray {
        std::vector<Entry> found;
        fs(env, self)->list(FS::norm(dir ? gni::toString(env, dir) : ""), recurse, follow, found);
        jobjectArray out = env->NewObjectArray(found.size(), env->FindClass("exa/io2/fs/WormFSDEntry"), nullptr);
        checkJava(env);
        for (size_t i = 0; i < found.size(); i++) {
            jobject e = newEntry(env, found[i]);
            env->SetObjectArrayElement(out, i, e);
            env->DeleteLocalRef(e);
        }
        return out;
    });
}

JNIEXPORT jobjectArray JNICALL Java_exa_io2_fs_WormFS_unlink(JNIEnv* env, jobject self, jobjectArray paths, jboolean silent) {
    return guard(env, [&]() -> jobjectArray {
        FS* f = fs(env, self);
        f->writable();
        std::vector<std::string> done;
        for (auto& p : strings(env, paths)) {
            bool removed = false;
            try {
                removed = f->remove(FS::norm(p));
            } catch (const Error&) {
                if (!silent) throw;
            }
            if (removed) done.push_back(p);
            else if (!silent) throw Error("cannot remove " + p + ": no such file", "java/io/FileNotFoundException");
        }
        return toJava(env, done);
    });
}

JNIEXPORT jboolean JNICALL Java_exa_io2_fs_WormFS_exists(JNIEnv* env, jobject self, jstring path) {
    return withStat(env, self, path, jboolean(false), [](Entry&) -> jboolean { return true; });
}

JNIEXPORT jboolean JNICALL Java_exa_io2_fs_WormFS_isDirectory(JNIEnv* env, jobject self, jstring path) {
    return withStat(env, self, path, jboolean(false), [](Entry& e) -> jboolean { return e.dir; });
}

JNIEXPORT jboolean JNICALL Java_exa_io2_fs_WormFS_isFile(JNIEnv* env, jobject self, jstring path) {
    return withStat(env, self, path, jboolean(false), [](Entry& e) -> jboolean { return !e.dir; });
}

JNIEXPORT jlong JNICALL Java_exa_io2_fs_WormFS_size(JNIEnv* env, jobject self, jstring path, jboolean) {
    return withStat(env, self, path, jlong(-1), [](Entry& e) -> jlong { return e.size; });
}

JNIEXPORT jlong JNICALL Java_exa_io2_fs_WormFS_lastModified(JNIEnv* env, jobject self, jstring path) {
    return withStat(env, self, path, jlong(0), [](Entry& e) -> jlong { return e.modified; });
}

JNIEXPORT jlong JNICALL Java_exa_io2_fs_WormFS_lastAccessed(JNIEnv* env, jobject self, jstring path) {
    return withStat(env, self, path, jlong(0), [](Entry& e) -> jlong { return e.accessed; });
}

JNIEXPORT jobject JNICALL Java_exa_io2_fs_WormFS_stat(JNIEnv* env, jobject self, jstring path) {
    return withStat(env, self, path, jobject(nullptr), [&](Entry& e) -> jobject { return newEntry(env, e); });
}

}  // extern "C"
