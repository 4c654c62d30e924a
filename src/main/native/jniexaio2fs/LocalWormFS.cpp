// exa.io2.fs.WormFS over a local directory (LocalWormFS, file: URIs). A new file is written to
// <root>/.wormfs-tmp/<pid>.<n> and appears at its path only when its atom is committed (synced,
// then renamed into place); abort and cleanup remove the temporary files.
#include "wormfs.h"
#include "exa_io2_fs_LocalWormFS.h"

#include <algorithm>
#include <atomic>
#include <cerrno>
#include <dirent.h>
#include <fcntl.h>
#include <sys/stat.h>
#include <unistd.h>

using namespace io2;
using namespace wormfs;

namespace {

const std::string TMP = ".wormfs-tmp";

void mkdirs(const std::string& dir) {
    for (size_t i = 1; i <= dir.size(); i++) {
        if (i < dir.size() && dir[i] != '/') continue;
        if (::mkdir(dir.substr(0, i).c_str(), 0777) != 0 && errno != EEXIST) throwErrno("cannot create " + dir.substr(0, i));
    }
}

std::vector<std::string> names(const std::string& dir) {
    DIR* h = opendir(dir.c_str());
    if (h == nullptr) throwErrno("cannot list " + dir);
    std::vector<std::string> v;
    while (dirent* e = readdir(h))
        if (strcmp(e->d_name, ".") && strcmp(e->d_name, "..")) v.push_back(e->d_name);
    closedir(h);
    std::sort(v.begin(), v.end());
    return v;
}

void removeAll(const std::string& p) {
    struct stat st;
    if (lstat(p.c_str(), &st) != 0) throwErrno("cannot remove " + p);
    if (S_ISDIR(st.st_mode)) {
        for (auto& n : names(p)) removeAll(p + "/" + n);
        if (::rmdir(p.c_str()) != 0) throwErrno("cannot remove " + p);
    } else if (::unlink(p.c_str()) != 0) {
        throwErrno("cannot remove " + p);
    }
}

int64_t millis(const timespec& t) { return int64_t(t.tv_sec) * 1000 + t.tv_nsec / 1000000; }

Entry entry(const std::string& path, const struct stat& st) {
    Entry e;
    e.path = path;
    e.dir = S_ISDIR(st.st_mode);
    e.modified = millis(st.st_mtim), e.changed = millis(st.st_ctim), e.accessed = millis(st.st_atim);
    e.size = st.st_size;
    return e;
}

// A file opened for reading.
class LocalReader : public OpenFile {
public:
    LocalReader(int fd, long bufferSize) : OpenFile(bufferSize), fd(fd) {}
    ~LocalReader() { if (fd >= 0) ::close(fd); }
    static std::unique_ptr<OpenFile> open(const std::string& real, const std::string& path, long bufferSize) {
        int fd = ::open(real.c_str(), O_RDONLY | O_CLOEXEC);
        if (fd < 0) throwErrno("cannot open " + path);
        return std::unique_ptr<OpenFile>(new LocalReader(fd, bufferSize));
    }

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

// A new file: its bytes go to a temporary file until it is published (renamed) or discarded.
class LocalNew : public NewFile {
public:
    LocalNew(const std::string& tmp, const std::string& path, const std::string& final, long bufferSize)
        : NewFile(path, bufferSize), out(new FileWriter(tmp, Write | Create | Reset, 0)), tmp(tmp), final(final) {}
    ~LocalNew() { if (!done) { out.reset(); ::unlink(tmp.c_str()); } }
    std::unique_ptr<OpenFile> reread() override { return LocalReader::open(tmp, path, -1); }

protected:
    void backendWrite(const char* p, size_t n) override { out->write(p, n); }
    void backendSync() override { out->sync(); }
    void backendSeekTo(int64_t offset) override { out->seekTo(offset); }
    void backendClose() override { out->close(); }
    void publish() override {
        mkdirs(final.substr(0, final.rfind('/')));
        if (::rename(tmp.c_str(), final.c_str()) != 0) throwErrno("cannot commit " + path);
    }
    void discard() override { ::unlink(tmp.c_str()); }

private:
    std::unique_ptr<FileWriter> out;
    std::string tmp, final;
};

class LocalFS : public FS {
public:
    LocalFS(const std::string& root, bool readOnly) : FS(readOnly), root(root) {
        while (this->root.size() > 1 && this->root.back() == '/') this->root.pop_back();
    }
    std::string real(const std::string& p) const { return root + p; }
    std::string tmpDir() const { return root + "/" + TMP; }

    std::unique_ptr<NewFile> create(const std::string& path, int access, long bufferSize) override {
        if (path.empty()) throw Error("a new file needs a path", "java/lang/IllegalArgumentException");
        struct stat st;
        if ((access & New) && ::stat(real(path).c_str(), &st) == 0) throw Error("WormFS file already exists: " + path);
        mkdirs(tmpDir());
        std::string tmp = tmpDir() + "/" + std::to_string(getpid()) + "." + std::to_string(counter++);
        return std::unique_ptr<NewFile>(new LocalNew(tmp, path, real(path), bufferSize));
    }
    std::unique_ptr<OpenFile> open(const std::string& path, long bufferSize) override {
        return LocalReader::open(real(path), path, bufferSize);
    }
    bool stat(const std::string& path, Entry& e) override {
        struct stat st;
        if (::stat(real(path).c_str(), &st) != 0) return false;
        e = entry(path, st);
        return true;
    }
    void list(const std::string& dir, bool recurse, bool follow, std::vector<Entry>& out) override {
        if (::access(real(dir).c_str(), F_OK) != 0 && errno == ENOENT) return;  // a missing directory lists empty
        for (auto& n : names(real(dir))) {
            if (dir.empty() && n == TMP) continue;
            std::string p = dir + "/" + n;
            struct stat st;
            if ((follow ? ::stat : ::lstat)(real(p).c_str(), &st) != 0) continue;
            out.push_back(entry(p, st));
            if (recurse && S_ISDIR(st.st_mode)) list(p, recurse, follow, out);
        }
    }
    bool remove(const std::string& path) override {
        if (path.empty()) {
            for (auto& n : names(root))
                if (n != TMP) removeAll(root + "/" + n);
            return true;
        }
        struct stat st;
        if (lstat(real(path).c_str(), &st) != 0) return false;
        removeAll(real(path));
        return true;
    }
    void prune(const std::string& dir) override {
        if (!dir.empty() && ::rmdir(real(dir).c_str()) != 0 && errno != ENOENT) throwErrno("cannot prune " + dir);
    }
    // Removes the temporary files that processes no longer alive left behind.
    void cleanup(const std::string&) override {
        if (readOnly) return;
        DIR* d = opendir(tmpDir().c_str());
        if (d == nullptr) return;
        while (dirent* e = readdir(d))
            if (leftByDeadProcess(e->d_name)) ::unlink((tmpDir() + "/" + e->d_name).c_str());
        closedir(d);
    }
    bool moveDirectory(const std::string& src, const std::string& dst) override {
        struct stat st;
        if (src.empty() || dst.empty() || ::stat(real(dst).c_str(), &st) == 0) return false;
        mkdirs(real(dst).substr(0, real(dst).rfind('/')));
        return ::rename(real(src).c_str(), real(dst).c_str()) == 0;
    }
    std::string localPath(const std::string& path) override { return real(path); }

    std::string root;
    std::atomic<long> counter{0};
};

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

}  // extern "C"
