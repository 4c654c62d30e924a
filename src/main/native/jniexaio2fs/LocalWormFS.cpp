// exa.io2.fs.WormFS over a local directory (LocalWormFS, file: URIs). A new file is written to
// <root>/.wormfs-tmp/<pid>.<n> by a jniexaio2 FileWriter and appears at its path only when its
// atom is committed (synced, then renamed into place); abort and cleanup remove the temporary files.
// Readers are jniexaio2 Readers that the WormFSReaderInternal owns and its WormFSReader borrows.
#include "../jniexaio2/io2.h"
#include "exa_io2_fs_BaseWormFS.h"
#include "exa_io2_fs_LocalWormFS.h"
#include "exa_io2_fs_WormFS.h"
#include "exa_io2_fs_WormFSByteWriter.h"
#include "exa_io2_fs_WormFSReader.h"
#include "exa_io2_fs_WormFSReaderInternal.h"
#include "exa_io2_fs_WormFSWriter.h"

#include <algorithm>
#include <atomic>
#include <cerrno>
#include <csignal>
#include <dirent.h>
#include <fcntl.h>
#include <memory>
#include <sys/stat.h>
#include <unistd.h>

using namespace io2;

namespace {

const std::string TMP = ".wormfs-tmp";

void mkdirs(const std::string& dir) {
    for (size_t i = 1; i <= dir.size(); i++) {
        if (i < dir.size() && dir[i] != '/') continue;
        if (::mkdir(dir.substr(0, i).c_str(), 0777) != 0 && errno != EEXIST) throwErrno("cannot create " + dir.substr(0, i));
    }
}

void removeAll(const std::string& p) {
    struct stat st;
    if (lstat(p.c_str(), &st) != 0) throwErrno("cannot remove " + p);
    if (S_ISDIR(st.st_mode)) {
        if (DIR* d = opendir(p.c_str())) {
            std::vector<std::string> names;
            while (dirent* e = readdir(d))
                if (strcmp(e->d_name, ".") && strcmp(e->d_name, "..")) names.push_back(e->d_name);
            closedir(d);
            for (auto& n : names) removeAll(p + "/" + n);
        }
        if (::rmdir(p.c_str()) != 0) throwErrno("cannot remove " + p);
    } else if (::unlink(p.c_str()) != 0) {
        throwErrno("cannot remove " + p);
    }
}

jlong millis(const timespec& t) { return jlong(t.tv_sec) * 1000 + t.tv_nsec / 1000000; }

class LocalFS : public gni::Object {
public:
    LocalFS(const std::string& root, bool readOnly) : root(root), readOnly(readOnly) {
        while (this->root.size() > 1 && this->root.back() == '/') this->root.pop_back();
    }
    // The WormFS path in its usual form ("/a/b", "" for the root); ".." is refused.
    static std::string norm(const std::string& p) {
        std::string out;
        for (size_t i = 0, j; i < p.size(); i = j + 1) {
            j = std::min(p.find_first_of("/\\", i), p.size());
            std::string part = p.substr(i, j - i);
            if (part == "..") throw Error("invalid WormFS path: " + p, "java/lang/IllegalArgumentException");
            if (!part.empty() && part != ".") out += "/" + part;
        }
        return out;
    }
    std::string real(const std::string& p) const { return root + norm(p); }
    std::string tmpDir() const { return root + "/" + TMP; }
    void writable() const { if (readOnly) throw Error("WormFS " + root + " is read-only"); }

    std::string root;
    bool readOnly;
    std::atomic<long> counter{0};
};

// A new file: its bytes go to a temporary file until its atom is committed or aborted.
class TmpWriter : public FileWriter {
public:
    TmpWriter(const std::string& tmp, const std::string& path, const std::string& final, long bufferSize)
        : FileWriter(tmp, Write | Create | Reset, bufferSize), tmp(tmp), path(path), final(final) {}
    ~TmpWriter() { if (!done) ::unlink(tmp.c_str()); }
    void finish() { if (!closed) { sync(); close(); } }
    void commit() {
        if (done) throw Error("file " + path + " was already committed or aborted");
        finish();
        mkdirs(final.substr(0, final.rfind('/')));
        if (::rename(tmp.c_str(), final.c_str()) != 0) throwErrno("cannot commit " + path);
        done = true;
    }
    void abort() {
        if (done) return;
        if (!closed) close();
        ::unlink(tmp.c_str());
        done = true;
    }
    std::string tmp, path, final;
    bool done = false;
};

// A file opened for reading; the WormFSReader that borrows it is cleared when it closes.
class LocalReader : public Reader {
public:
    LocalReader(int fd, long bufferSize) : Reader(bufferSize), fd(fd) {}
    ~LocalReader() {
        if (fd >= 0) ::close(fd);
        if (proxy) try { currentEnv()->DeleteWeakGlobalRef(proxy); } catch (...) {}
    }
    void release(JNIEnv* env) {
        close();
        if (!proxy) return;
        jobject p = env->NewLocalRef(proxy);
        if (p) gni::setObject(env, p, nullptr);
        env->DeleteWeakGlobalRef(proxy);
        proxy = nullptr;
    }
    jweak proxy = nullptr;

protected:
    size_t backendRead(char* dst, size_t n) override {
        for (;;) {
            ssize_t k = ::read(fd, dst, n);
            if (k >= 0) return size_t(k);
            if (errno != EINTR) throwErrno("read failed");
        }
    }
    void backendSeekTo(int64_t offset) override {
        if (lseek(fd, offset, SEEK_SET) < 0) throwErrno("seek failed");
    }
    void backendClose() override {
        ::close(fd);
        fd = -1;
    }

private:
    int fd;
};

LocalFS* fs(JNIEnv* env, jobject self) {
    LocalFS* f = dynamic_cast<LocalFS*>(gni::getObject(env, self));
    if (f == nullptr) throw Error("WormFS is closed or has no local backend");
    return f;
}

template <class T> T* object(JNIEnv* env, jobject o, const char* what) {
    T* t = o ? dynamic_cast<T*>(gni::getObject(env, o)) : nullptr;
    if (t == nullptr) throw Error(std::string(what) + " is closed or does not belong to a local WormFS");
    return t;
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

template <class F> void eachAtom(JNIEnv* env, jobjectArray atoms, F f) {
    for (jsize i = 0, n = atoms ? env->GetArrayLength(atoms) : 0; i < n; i++) {
        jobject a = env->GetObjectArrayElement(atoms, i);
        f(object<TmpWriter>(env, a, "atom"));
        env->DeleteLocalRef(a);
    }
}

jobject newEntry(JNIEnv* env, const std::string& path, const struct stat& st) {
    jclass c = env->FindClass("exa/io2/fs/WormFSDEntry");
    jobject e = env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
    checkJava(env);
    jstring p = gni::toJava(env, path.empty() ? "/" : path);
    env->CallVoidMethod(e, env->GetMethodID(c, "setContent", "(ZLjava/lang/String;JJJJ)V"), jboolean(S_ISDIR(st.st_mode)), p,
                        millis(st.st_mtim), millis(st.st_ctim), millis(st.st_atim), jlong(st.st_size));
    env->DeleteLocalRef(p);
    env->DeleteLocalRef(c);
    checkJava(env);
    return e;
}

struct Found {
    std::string path;
    struct stat st;
};

void walk(LocalFS* f, const std::string& dir, bool recurse, bool follow, std::vector<Found>& out) {
    std::string d = f->root + dir;
    DIR* h = opendir(d.c_str());
    if (h == nullptr) throwErrno("cannot list " + d);
    std::vector<std::string> names;
    while (dirent* e = readdir(h))
        if (strcmp(e->d_name, ".") && strcmp(e->d_name, "..") && !(dir.empty() && e->d_name == TMP)) names.push_back(e->d_name);
    closedir(h);
    std::sort(names.begin(), names.end());
    for (auto& n : names) {
        Found x{dir + "/" + n, {}};
        if ((follow ? ::stat : ::lstat)((f->root + x.path).c_str(), &x.st) != 0) continue;
        out.push_back(x);
        if (recurse && S_ISDIR(x.st.st_mode)) walk(f, x.path, recurse, follow, out);
    }
}

bool statPath(JNIEnv* env, jobject self, jstring path, struct stat& st) {
    return ::stat(fs(env, self)->real(gni::toString(env, path)).c_str(), &st) == 0;
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_fs_LocalWormFS_init(JNIEnv* env, jobject self, jstring path, jboolean readOnly, jboolean) {
    guard(env, [&] {
        setVM(env);
        std::unique_ptr<LocalFS> f(new LocalFS(gni::toString(env, path), readOnly));
        struct stat st;
        if (!readOnly) mkdirs(f->root);
        if (::stat(f->root.c_str(), &st) != 0) throwErrno("cannot open WormFS at " + f->root);
        if (!S_ISDIR(st.st_mode)) throw Error("not a directory: " + f->root);
        gni::setObject(env, self, f.release());
    });
}

JNIEXPORT jboolean JNICALL Java_exa_io2_fs_BaseWormFS_isReadOnly(JNIEnv* env, jobject self) {
    return guard(env, [&]() -> jboolean { return fs(env, self)->readOnly; });
}

JNIEXPORT jint JNICALL Java_exa_io2_fs_BaseWormFS_getVisibilityId(JNIEnv*, jobject) {
    return 2;  // Machine
}

// Removes the temporary files that processes no longer alive left behind.
JNIEXPORT void JNICALL Java_exa_io2_fs_WormFS_cleanup(JNIEnv* env, jobject self, jstring) {
    guard(env, [&] {
        LocalFS* f = fs(env, self);
        if (f->readOnly) return;
        DIR* d = opendir(f->tmpDir().c_str());
        if (d == nullptr) return;
        while (dirent* e = readdir(d)) {
            long pid = atol(e->d_name);
            if (pid > 0 && pid != getpid() && kill(pid, 0) != 0 && errno == ESRCH)
                ::unlink((f->tmpDir() + "/" + e->d_name).c_str());
        }
        closedir(d);
    });
}

JNIEXPORT jobjectArray JNICALL Java_exa_io2_fs_WormFS_newFiles(JNIEnv* env, jobject self, jobjectArray names, jint access, jlong buffer) {
    return guard(env, [&]() -> jobjectArray {
        LocalFS* f = fs(env, self);
        f->writable();
        std::vector<std::string> paths = strings(env, names);
        jclass c = env->FindClass("exa/io2/fs/WormFSWriter");
        jmethodID ctor = env->GetMethodID(c, "<init>", "()V");
        jobjectArray out = env->NewObjectArray(paths.size(), c, nullptr);
        checkJava(env);
        mkdirs(f->tmpDir());
        for (size_t i = 0; i < paths.size(); i++) {
            std::string final = f->real(paths[i]);
            struct stat st;
            if ((access & New) && ::stat(final.c_str(), &st) == 0) throw Error("WormFS file already exists: " + paths[i]);
            std::string tmp = f->tmpDir() + "/" + std::to_string(getpid()) + "." + std::to_string(f->counter++);
            std::unique_ptr<TmpWriter> w(new TmpWriter(tmp, LocalFS::norm(paths[i]), final, long(buffer)));
            jobject o = env->NewObject(c, ctor);
            checkJava(env);
            gni::setObject(env, o, w.release());
            env->SetObjectArrayElement(out, i, o);
            env->DeleteLocalRef(o);
        }
        return out;
    });
}

JNIEXPORT jobjectArray JNICALL Java_exa_io2_fs_WormFS_openFiles(JNIEnv* env, jobject self, jobjectArray names, jint, jlong buffer) {
    return guard(env, [&]() -> jobjectArray {
        LocalFS* f = fs(env, self);
        std::vector<std::string> paths = strings(env, names);
        jclass ci = env->FindClass("exa/io2/fs/WormFSReaderInternal");
        jclass cr = env->FindClass("exa/io2/fs/WormFSReader");
        jmethodID ctor = env->GetMethodID(ci, "<init>", "()V");
        jmethodID getReader = env->GetMethodID(ci, "getReader", "()Lexa/io2/fs/WormFSReader;");
        jobjectArray out = env->NewObjectArray(paths.size(), cr, nullptr);
        checkJava(env);
        for (size_t i = 0; i < paths.size(); i++) {
            std::string p = f->real(paths[i]);
            int fd = ::open(p.c_str(), O_RDONLY | O_CLOEXEC);
            if (fd < 0) throwErrno("cannot open " + paths[i]);
            std::unique_ptr<LocalReader> r(new LocalReader(fd, long(buffer)));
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

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFS_commitAtoms(JNIEnv* env, jobject self, jobjectArray atoms) {
    guard(env, [&] {
        fs(env, self)->writable();
        eachAtom(env, atoms, [](TmpWriter* w) { w->commit(); });
    });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFS_commitFiles(JNIEnv* env, jobject self, jobjectArray files) {
    Java_exa_io2_fs_WormFS_commitAtoms(env, self, files);
}

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFS_abortAtoms(JNIEnv* env, jobject self, jobjectArray atoms) {
    guard(env, [&] {
        fs(env, self);
        eachAtom(env, atoms, [](TmpWriter* w) { w->abort(); });
    });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFS_abortFiles(JNIEnv* env, jobject self, jobjectArray files) {
    Java_exa_io2_fs_WormFS_abortAtoms(env, self, files);
}

JNIEXPORT jobjectArray JNICALL Java_exa_io2_fs_WormFS_list(JNIEnv* env, jobject self, jstring dir, jboolean recurse, jboolean, jboolean follow) {
    return guard(env, [&]() -> jobjectArray {
        LocalFS* f = fs(env, self);
        std::vector<Found> found;
        walk(f, LocalFS::norm(gni::toString(env, dir)), recurse, follow, found);
        jclass c = env->FindClass("exa/io2/fs/WormFSDEntry");
        jobjectArray out = env->NewObjectArray(found.size(), c, nullptr);
        checkJava(env);
        for (size_t i = 0; i < found.size(); i++) {
            jobject e = newEntry(env, found[i].path, found[i].st);
            env->SetObjectArrayElement(out, i, e);
            env->DeleteLocalRef(e);
        }
        return out;
    });
}

JNIEXPORT jobjectArray JNICALL Java_exa_io2_fs_WormFS_unlink(JNIEnv* env, jobject self, jobjectArray paths, jboolean silent) {
    return guard(env, [&]() -> jobjectArray {
        LocalFS* f = fs(env, self);
        f->writable();
        std::vector<std::string> done;
        for (auto& p : strings(env, paths)) {
            if (LocalFS::norm(p).empty()) throw Error("cannot remove the root of a WormFS");
            struct stat st;
            if (lstat(f->real(p).c_str(), &st) != 0) {
                if (silent) continue;
                throwErrno("cannot remove " + p);
            }
            try {
                removeAll(f->real(p));
            } catch (const Error&) {
                if (!silent) throw;
                continue;
            }
            done.push_back(p);
        }
        jobjectArray out = env->NewObjectArray(done.size(), env->FindClass("java/lang/String"), nullptr);
        checkJava(env);
        for (size_t i = 0; i < done.size(); i++) {
            jstring s = gni::toJava(env, done[i]);
            env->SetObjectArrayElement(out, i, s);
            env->DeleteLocalRef(s);
        }
        return out;
    });
}

JNIEXPORT jboolean JNICALL Java_exa_io2_fs_WormFS_exists(JNIEnv* env, jobject self, jstring path) {
    return guard(env, [&]() -> jboolean { struct stat st; return statPath(env, self, path, st); });
}

JNIEXPORT jboolean JNICALL Java_exa_io2_fs_WormFS_isDirectory(JNIEnv* env, jobject self, jstring path) {
    return guard(env, [&]() -> jboolean { struct stat st; return statPath(env, self, path, st) && S_ISDIR(st.st_mode); });
}

JNIEXPORT jboolean JNICALL Java_exa_io2_fs_WormFS_isFile(JNIEnv* env, jobject self, jstring path) {
    return guard(env, [&]() -> jboolean { struct stat st; return statPath(env, self, path, st) && S_ISREG(st.st_mode); });
}

JNIEXPORT jlong JNICALL Java_exa_io2_fs_WormFS_size(JNIEnv* env, jobject self, jstring path, jboolean) {
    return guard(env, [&]() -> jlong { struct stat st; return statPath(env, self, path, st) ? jlong(st.st_size) : -1; });
}

JNIEXPORT jlong JNICALL Java_exa_io2_fs_WormFS_lastModified(JNIEnv* env, jobject self, jstring path) {
    return guard(env, [&]() -> jlong { struct stat st; return statPath(env, self, path, st) ? millis(st.st_mtim) : 0; });
}

JNIEXPORT jlong JNICALL Java_exa_io2_fs_WormFS_lastAccessed(JNIEnv* env, jobject self, jstring path) {
    return guard(env, [&]() -> jlong { struct stat st; return statPath(env, self, path, st) ? millis(st.st_atim) : 0; });
}

JNIEXPORT jobject JNICALL Java_exa_io2_fs_WormFS_stat(JNIEnv* env, jobject self, jstring path) {
    return guard(env, [&]() -> jobject {
        struct stat st;
        return statPath(env, self, path, st) ? newEntry(env, LocalFS::norm(gni::toString(env, path)), st) : nullptr;
    });
}

JNIEXPORT jstring JNICALL Java_exa_io2_fs_WormFSWriter_getPath(JNIEnv* env, jobject self) {
    return guard(env, [&]() -> jstring { return gni::toJava(env, object<TmpWriter>(env, self, "WormFSWriter")->path); });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFSWriter_flush(JNIEnv* env, jobject self) {
    guard(env, [&] { object<TmpWriter>(env, self, "WormFSWriter")->flush(true); });
}

JNIEXPORT jlong JNICALL Java_exa_io2_fs_WormFSWriter_tell(JNIEnv* env, jobject self) {
    return guard(env, [&]() -> jlong { return object<TmpWriter>(env, self, "WormFSWriter")->tell(); });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFSWriter_closeNative(JNIEnv* env, jobject self) {
    guard(env, [&] { object<TmpWriter>(env, self, "WormFSWriter")->finish(); });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFSByteWriter_init(JNIEnv* env, jobject self, jobject wr) {
    guard(env, [&] { gni::setObject(env, self, object<TmpWriter>(env, wr, "WormFSWriter")); });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFSReader_init(JNIEnv* env, jobject self, jobject internal) {
    guard(env, [&] {
        LocalReader* r = object<LocalReader>(env, internal, "WormFSReaderInternal");
        if (r->proxy) env->DeleteWeakGlobalRef(r->proxy);
        r->proxy = env->NewWeakGlobalRef(self);
        gni::setObject(env, self, r);
    });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFSReaderInternal_closeNative(JNIEnv* env, jobject self) {
    guard(env, [&] { object<LocalReader>(env, self, "WormFSReaderInternal")->release(env); });
}

}  // extern "C"
