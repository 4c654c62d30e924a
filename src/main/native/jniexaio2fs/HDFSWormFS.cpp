// exa.io2.fs.HDFSWormFS (hdfs: URIs): the WormFS under the path of the URI in HDFS, reached through
// the child JVM of its HDFSProxy (hdfsproxy.h), which runs the Hadoop client. A new file is written
// to <root>/.wormfs-tmp/<pid>.<n> and appears at its path only when its atom is committed (synced,
// closed, then renamed into place). The xmmap cache options are accepted and not used.
#include "hdfsproxy.h"
#include "exa_io2_fs_HDFSWormFS.h"

#include <atomic>

using namespace io2;
using namespace wormfs;
using namespace hdfs;

namespace {

const std::string TMP = ".wormfs-tmp";

// One request and its reply, the proxy locked for both; throws the failure the reply brings.
class Call {
public:
    Call(Proxy* p, Op op) : p(p), hold(p->lock) { p->pipe.op(op); }
    Pipe& send() { return p->pipe; }
    Pipe& reply() {
        int64_t s = p->pipe.num();
        if (s != OK) throw Error(p->pipe.str(), s == NOTFOUND ? "java/io/FileNotFoundException" : "java/io/IOException");
        return p->pipe;
    }

private:
    Proxy* p;
    std::lock_guard<std::mutex> hold;
};

void closeStream(Proxy* p, int64_t h) {
    Call c(p, CLOSE);
    c.send().put(h);
    c.reply();
}

class HDFSReader : public OpenFile {
public:
    HDFSReader(Proxy* p, int64_t h, long bufferSize) : OpenFile(bufferSize), p(p), h(h) {}
    ~HDFSReader() { try { backendClose(); } catch (...) {} }

protected:
    size_t backendRead(char* dst, size_t n) override {
        Call c(p, PREAD);
        c.send().put(h).put(at).put(int64_t(std::min<size_t>(n, 1 << 20)));
        std::string b = c.reply().str();
        memcpy(dst, b.data(), b.size());
        at += b.size();
        return b.size();
    }
    void backendSeekTo(int64_t offset) override { at = offset; }
    void backendClose() override {
        if (h) closeStream(p, h);
        h = 0;
    }

private:
    Proxy* p;
    int64_t h, at = 0;
};

class HDFSNew : public NewFile {
public:
    HDFSNew(Proxy* p, int64_t h, const std::string& tmp, const std::string& path, const std::string& final, long bufferSize)
        : NewFile(path, bufferSize), p(p), h(h), tmp(tmp), final(final) {}
    ~HDFSNew() {
        try {
            backendClose();
            if (!done) discard();
        } catch (...) {}
    }
    std::unique_ptr<OpenFile> reread() override {
        Call c(p, OPEN);
        c.send().put(tmp);
        return std::unique_ptr<OpenFile>(new HDFSReader(p, c.reply().num(), -1));
    }

protected:
    void backendWrite(const char* b, size_t n) override {
        Call c(p, WRITE);
        c.send().put(h).put(b, n);
        c.reply();
    }
    void backendSync() override {
        Call c(p, SYNC);
        c.send().put(h);
        c.reply();
    }
    void backendClose() override {
        if (h) closeStream(p, h);
        h = 0;
    }
    void publish() override {
        {
            Call c(p, MKDIRS);
            c.send().put(final.substr(0, final.rfind('/')));
            c.reply().num();
        }
        Call c(p, RENAME);
        c.send().put(tmp).put(final);
        if (!c.reply().num()) throw Error("cannot commit " + path);
    }
    void discard() override {
        Call c(p, DELETE);
        c.send().put(tmp);
        c.reply().num();
    }

private:
    Proxy* p;
    int64_t h;
    std::string tmp, final;
};

class HDFSFS : public FS {
public:
    HDFSFS(Proxy* p, const std::string& root, bool readOnly) : FS(readOnly), p(p), root(root) {}
    std::string real(const std::string& path) const { return root + path; }

    bool statReal(const std::string& r, Entry& e) {
        Call c(p, STAT);
        c.send().put(r);
        int64_t s = c.send().num();
        if (s != OK) {
            c.send().str();
            if (s == NOTFOUND) return false;
            throw Error("cannot stat " + r);
        }
        e.dir = c.send().num();
        e.modified = e.changed = c.send().num();
        e.accessed = c.send().num();
        e.size = c.send().num();
        return true;
    }
    // name and entry of each child of r (FileNotFoundException if r is missing)
    std::vector<Entry> children(const std::string& r) {
        Call c(p, LIST);
        c.send().put(r);
        int64_t n = c.reply().num();
        std::vector<Entry> v(n);
        for (auto& e : v) {
            e.path = c.send().str();
            e.dir = c.send().num();
            e.modified = e.changed = c.send().num();
            e.accessed = c.send().num();
            e.size = c.send().num();
        }
        std::sort(v.begin(), v.end(), [](const Entry& a, const Entry& b) { return a.path < b.path; });
        return v;
    }
    bool del(const std::string& r) {
        Call c(p, DELETE);
        c.send().put(r);
        return c.reply().num();
    }

    std::unique_ptr<NewFile> create(const std::string& path, int access, long bufferSize) override {
        if (path.empty()) throw Error("a new file needs a path", "java/lang/IllegalArgumentException");
        Entry e;
        if ((access & New) && statReal(real(path), e)) throw Error("WormFS file already exists: " + path);
        std::string tmp = root + "/" + TMP + "/" + std::to_string(getpid()) + "." + std::to_string(counter++);
        Call c(p, CREATE);
        c.send().put(tmp);
        int64_t h = c.reply().num();
        return std::unique_ptr<NewFile>(new HDFSNew(p, h, tmp, path, real(path), bufferSize));
    }
    std::unique_ptr<OpenFile> open(const std::string& path, long bufferSize) override {
        Call c(p, OPEN);
        c.send().put(real(path));
        return std::unique_ptr<OpenFile>(new HDFSReader(p, c.reply().num(), bufferSize));
    }
    bool stat(const std::string& path, Entry& e) override {
        e.path = path;
        return statReal(real(path), e);
    }
    void list(const std::string& dir, bool recurse, bool follow, std::vector<Entry>& out) override {
        Entry d;
        if (!statReal(real(dir), d)) return;  // a missing directory lists empty
        for (auto& e : children(real(dir))) {
            if (dir.empty() && e.path == TMP) continue;
            e.path = dir + "/" + e.path;
            out.push_back(e);
            if (recurse && e.dir) list(e.path, recurse, follow, out);
        }
    }
    bool remove(const std::string& path) override {
        if (!path.empty()) return del(real(path));
        for (auto& e : children(real("")))
            if (e.path != TMP) del(real("/" + e.path));
        return true;
    }
    void prune(const std::string& dir) override {
        Entry e;
        if (dir.empty() || !statReal(real(dir), e)) return;
        if (!children(real(dir)).empty()) throw Error("cannot prune " + dir + ": not empty");
        del(real(dir));
    }
    // Removes the temporary files that processes no longer alive left behind.
    void cleanup(const std::string&) override {
        Entry e;
        if (readOnly || !statReal(real("/" + TMP), e)) return;
        for (auto& c : children(real("/" + TMP)))
            if (leftByDeadProcess(c.path)) del(real("/" + TMP + "/" + c.path));
    }
    int visibility() override { return 3; }

    Proxy* p;
    std::string root;
    std::atomic<long> counter{0};
};

// The proxy of a new HDFSProxy (kept in *ref), for the static calls.
Proxy* newProxy(JNIEnv* env, jobject* ref) {
    jclass c = env->FindClass("exa/io2/fs/HDFSProxy");
    *ref = env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
    checkJava(env);
    return gni::get<Proxy>(env, *ref);
}

std::string uriOf(JNIEnv* env, jstring host, jint port) {
    return "hdfs://" + (host ? gni::toString(env, host) : std::string("localhost")) + (port > 0 ? ":" + std::to_string(port) : "") + "/";
}

void initProxy(Proxy* p, const std::string& uri, const std::string& user, const std::vector<std::string>& options) {
    Call c(p, INIT);
    c.send().put(uri).put(user.substr(0, user.find(':'))).put(int64_t(options.size()));
    for (auto& o : options) c.send().put(o);
    c.reply();
}

}  // namespace

extern "C" {

// Supported where the Hadoop client is on this class path or on $HADOOP_CLASSPATH (the child's).
JNIEXPORT jboolean JNICALL Java_exa_io2_fs_HDFSWormFS_isSupported(JNIEnv* env, jclass) {
    jclass fs = env->FindClass("org/apache/hadoop/fs/FileSystem");
    if (fs == nullptr) {
        env->ExceptionClear();
        const char* h = getenv("HADOOP_CLASSPATH");
        return h != nullptr && *h != 0;
    }
    env->DeleteLocalRef(fs);
    return true;
}

JNIEXPORT void JNICALL Java_exa_io2_fs_HDFSWormFS_init(JNIEnv* env, jobject self, jstring host, jint port, jstring userInfo,
                                                       jobjectArray options, jstring path, jboolean readOnly, jboolean, jstring,
                                                       jstring, jlong, jint, jboolean, jobject proxy) {
    guard(env, [&] {
        setVM(env);
        Proxy* p = gni::get<Proxy>(env, proxy);
        initProxy(p, uriOf(env, host, port), userInfo ? gni::toString(env, userInfo) : "", strings(env, options));
        std::unique_ptr<HDFSFS> f(new HDFSFS(p, path ? FS::norm(gni::toString(env, path)) : "", readOnly));
        Entry e;
        if (!readOnly) {
            Call c(p, MKDIRS);
            c.send().put(f->real(""));
            c.reply().num();
        }
        if (!f->statReal(f->real(""), e)) throw Error("cannot open WormFS at hdfs:" + f->root, "java/io/FileNotFoundException");
        if (!e.dir) throw Error("not a directory: " + f->root);
        gni::setObject(env, self, f.release());
    });
}

JNIEXPORT jboolean JNICALL Java_exa_io2_fs_HDFSWormFS_fsExists(JNIEnv* env, jclass, jstring host, jint port, jstring userInfo, jstring path) {
    return guard(env, [&]() -> jboolean {
        setVM(env);
        jobject ref;
        Proxy* p = newProxy(env, &ref);
        initProxy(p, uriOf(env, host, port), userInfo ? gni::toString(env, userInfo) : "", {});
        Entry e;
        bool r = HDFSFS(p, "", true).statReal(path ? FS::norm(gni::toString(env, path)) : "", e);
        env->CallVoidMethod(ref, env->GetMethodID(env->GetObjectClass(ref), "nativeFinalize", "()V"));
        return r;
    });
}

}  // extern "C"
