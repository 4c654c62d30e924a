// exa.io2.fs.CephWormFS (cephfs: URIs) over libcephfs, through exa.io2.fs.ceph.NativeBackend. The
// WormFS lives under the path of the URI in the Ceph file system; a new file is written to
// <root>/.wormfs-tmp/<pid>.<n> and appears at its path only when its atom is committed (synced,
// then renamed into place). Where no Ceph cluster runs, stubs/cephfs.c stands in for libcephfs.
#define _FILE_OFFSET_BITS 64  // libcephfs.h requires it
#include "../jniexaio2fs/wormfs.h"
#include "exa_io2_fs_ceph_NativeBackend.h"

#include <algorithm>
#include <atomic>
#include <cerrno>
#include <cephfs/libcephfs.h>
#include <dirent.h>
#include <fcntl.h>
#include <sys/stat.h>
#include <unistd.h>

using namespace io2;
using namespace wormfs;

namespace {

const std::string TMP = ".wormfs-tmp";

// Throws for a negative libcephfs result (FileNotFoundException for -ENOENT).
int check(int r, const std::string& message) {
    if (r < 0) {
        errno = -r;
        throwErrno(message);
    }
    return r;
}

// Creates dir and its parents (an existing one is fine).
void mkdirs(ceph_mount_info* cm, const std::string& dir) {
    int r = ceph_mkdirs(cm, dir.c_str(), 0777);
    if (r != -EEXIST) check(r, "cannot create " + dir);
}

int64_t millis(const timespec& t) { return int64_t(t.tv_sec) * 1000 + t.tv_nsec / 1000000; }

// One mount of a Ceph file system (unmounted and released with the last file that uses it).
struct Mount {
    ceph_mount_info* cm = nullptr;
    ~Mount() { if (cm) ceph_shutdown(cm); }
};
typedef std::shared_ptr<Mount> MountRef;

class CephReader : public OpenFile {
public:
    CephReader(MountRef m, int fd, long bufferSize) : OpenFile(bufferSize), m(m), fd(fd) {}
    ~CephReader() { if (fd >= 0) ceph_close(m->cm, fd); }

protected:
    size_t backendRead(char* dst, size_t n) override {
        int k = check(ceph_read(m->cm, fd, dst, n, at), "read failed");
        at += k;
        return size_t(k);
    }
    void backendSeekTo(int64_t offset) override { at = offset; }
    void backendClose() override {
        ceph_close(m->cm, fd);
        fd = -1;
    }

private:
    MountRef m;
    int fd;
    int64_t at = 0;
};

class CephNew : public NewFile {
public:
    CephNew(MountRef m, int fd, const std::string& tmp, const std::string& path, const std::string& final, long bufferSize)
        : NewFile(path, bufferSize), m(m), fd(fd), tmp(tmp), final(final) {}
    ~CephNew() {
        if (fd >= 0) ceph_close(m->cm, fd);
        if (!done) ceph_unlink(m->cm, tmp.c_str());
    }
    std::unique_ptr<OpenFile> reread() override {
        int in = check(ceph_open(m->cm, tmp.c_str(), O_RDONLY, 0), "cannot open " + path);
        return std::unique_ptr<OpenFile>(new CephReader(m, in, -1));
    }

protected:
    void backendWrite(const char* p, size_t n) override {
        while (n > 0) {
            int k = check(ceph_write(m->cm, fd, p, n, at), "write failed");
            p += k, n -= k, at += k;
        }
    }
    void backendSync() override { check(ceph_fsync(m->cm, fd, 0), "sync failed"); }
    void backendSeekTo(int64_t offset) override { at = offset; }
    void backendClose() override {
        if (fd >= 0) ceph_close(m->cm, fd);
        fd = -1;
    }
    void publish() override {
        std::string dir = final.substr(0, final.rfind('/'));
        if (!dir.empty()) mkdirs(m->cm, dir);
        check(ceph_rename(m->cm, tmp.c_str(), final.c_str()), "cannot commit " + path);
    }
    void discard() override { ceph_unlink(m->cm, tmp.c_str()); }

private:
    MountRef m;
    int fd;
    int64_t at = 0;
    std::string tmp, final;
};

class CephFS : public FS {
public:
    CephFS(MountRef m, const std::string& root, bool readOnly) : FS(readOnly), m(m), root(root) {
        while (!this->root.empty() && this->root.back() == '/') this->root.pop_back();
    }
    std::string real(const std::string& p) const { return root + p; }
    std::string tmpDir() const { return root + "/" + TMP; }

    bool statReal(const std::string& real, Entry& e, bool follow = true) {
        struct ceph_statx st;
        if (ceph_statx(m->cm, real.c_str(), &st, CEPH_STATX_BASIC_STATS, follow ? 0 : AT_SYMLINK_NOFOLLOW) < 0) return false;
        e.dir = S_ISDIR(st.stx_mode);
        e.modified = millis(st.stx_mtime), e.changed = millis(st.stx_ctime), e.accessed = millis(st.stx_atime);
        e.size = int64_t(st.stx_size);
        return true;
    }
    std::vector<std::string> names(const std::string& dir) {
        ceph_dir_result* d;
        check(ceph_opendir(m->cm, dir.c_str(), &d), "cannot list " + dir);
        std::vector<std::string> v;
        while (dirent* e = ceph_readdir(m->cm, d))
            if (strcmp(e->d_name, ".") && strcmp(e->d_name, "..")) v.push_back(e->d_name);
        ceph_closedir(m->cm, d);
        std::sort(v.begin(), v.end());
        return v;
    }
    void removeAll(const std::string& p) {
        Entry e;
        if (!statReal(p, e, false)) return;
        if (e.dir) {
            for (auto& n : names(p)) removeAll(p + "/" + n);
            check(ceph_rmdir(m->cm, p.c_str()), "cannot remove " + p);
        } else {
            check(ceph_unlink(m->cm, p.c_str()), "cannot remove " + p);
        }
    }

    std::unique_ptr<NewFile> create(const std::string& path, int access, long bufferSize) override {
        if (path.empty()) throw Error("a new file needs a path", "java/lang/IllegalArgumentException");
        Entry e;
        if ((access & New) && statReal(real(path), e)) throw Error("WormFS file already exists: " + path);
        mkdirs(m->cm, tmpDir());
        std::string tmp = tmpDir() + "/" + std::to_string(getpid()) + "." + std::to_string(counter++);
        int fd = check(ceph_open(m->cm, tmp.c_str(), O_WRONLY | O_CREAT | O_TRUNC, 0666), "cannot create " + path);
        return std::unique_ptr<NewFile>(new CephNew(m, fd, tmp, path, real(path), bufferSize));
    }
    std::unique_ptr<OpenFile> open(const std::string& path, long bufferSize) override {
        int fd = check(ceph_open(m->cm, real(path).c_str(), O_RDONLY, 0), "cannot open " + path);
        return std::unique_ptr<OpenFile>(new CephReader(m, fd, bufferSize));
    }
    bool stat(const std::string& path, Entry& e) override {
        e.path = path;
        return statReal(real(path), e);
    }
    void list(const std::string& dir, bool recurse, bool follow, std::vector<Entry>& out) override {
        Entry d;
        if (!statReal(real(dir), d)) return;  // a missing directory lists empty
        for (auto& n : names(real(dir))) {
            if (dir.empty() && n == TMP) continue;
            Entry e;
            e.path = dir + "/" + n;
            if (!statReal(real(e.path), e, follow)) continue;
            out.push_back(e);
            if (recurse && e.dir) list(e.path, recurse, follow, out);
        }
    }
    bool remove(const std::string& path) override {
        if (path.empty()) {
            for (auto& n : names(real("")))
                if (n != TMP) removeAll(real("/" + n));
            return true;
        }
        Entry e;
        if (!statReal(real(path), e, false)) return false;
        removeAll(real(path));
        return true;
    }
    void prune(const std::string& dir) override {
        if (dir.empty()) return;
        int r = ceph_rmdir(m->cm, real(dir).c_str());
        if (r != -ENOENT) check(r, "cannot prune " + dir);
    }
    // Removes the temporary files that processes no longer alive left behind.
    void cleanup(const std::string&) override {
        Entry e;
        if (readOnly || !statReal(tmpDir(), e)) return;
        for (auto& n : names(tmpDir()))
            if (leftByDeadProcess(n)) ceph_unlink(m->cm, (tmpDir() + "/" + n).c_str());
    }
    bool moveDirectory(const std::string& src, const std::string& dst) override {
        Entry e;
        if (src.empty() || dst.empty() || statReal(real(dst), e)) return false;
        std::string parent = real(dst).substr(0, real(dst).rfind('/'));
        if (!parent.empty()) mkdirs(m->cm, parent);
        return ceph_rename(m->cm, real(src).c_str(), real(dst).c_str()) == 0;
    }
    int visibility() override { return 3; }

    MountRef m;
    std::string root;
    std::atomic<long> counter{0};
};

}  // namespace

extern "C" {

// version: major, minor and patch of libcephfs when not null.
JNIEXPORT jstring JNICALL Java_exa_io2_fs_ceph_NativeBackend_getVersion(JNIEnv* env, jclass, jintArray version) {
    int v[3];
    const char* s = ceph_version(&v[0], &v[1], &v[2]);
    if (version != nullptr && env->GetArrayLength(version) >= 3) env->SetIntArrayRegion(version, 0, 3, v);
    return gni::toJava(env, s);
}

// CephWormFS passes (fs, user, option pairs for ceph_conf_set, path of the URI, readOnly).
JNIEXPORT void JNICALL Java_exa_io2_fs_ceph_NativeBackend_initWormFS(JNIEnv* env, jclass, jobject self, jstring user,
                                                                     jobjectArray options, jstring path, jboolean readOnly) {
    guard(env, [&] {
        setVM(env);
        MountRef m(new Mount());
        std::string id = user == nullptr ? "" : gni::toString(env, user);
        check(ceph_create(&m->cm, id.empty() ? nullptr : id.c_str()), "cannot create a Ceph mount");
        std::vector<std::string> o = strings(env, options);
        for (size_t i = 0; i + 1 < o.size(); i += 2)
            check(ceph_conf_set(m->cm, o[i].c_str(), o[i + 1].c_str()), "bad Ceph option " + o[i]);
        check(ceph_mount(m->cm, "/"), "cannot mount the Ceph file system");
        std::unique_ptr<CephFS> f(new CephFS(m, path == nullptr ? "" : FS::norm(gni::toString(env, path)), readOnly));
        if (!readOnly && !f->root.empty()) mkdirs(m->cm, f->root);
        Entry e;
        if (!f->statReal(f->root.empty() ? "/" : f->root, e)) throw Error("cannot open WormFS at cephfs:" + f->root, "java/io/FileNotFoundException");
        if (!e.dir) throw Error("not a directory: " + f->root);
        gni::setObject(env, self, f.release());
    });
}

}  // extern "C"
