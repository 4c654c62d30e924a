// exa.io2.fs.WormFSMountPoint: a read-only FUSE (libfuse 3) view of a WormFS. The mount shows
// the WormFS tree (flat mode over an aggregated WormFS shows its parent's raw files) and, at its
// root, the file .wormfs holding the header. Without detach, mountNative serves the mount until
// it is unmounted (fusermount3 -u <path>); with detach, a thread of the JVM serves it.
#define FUSE_USE_VERSION 31
#include "wormfs.h"
#include "exa_io2_fs_WormFSMountPoint.h"

#include <fuse3/fuse.h>

#include <cerrno>
#include <map>
#include <mutex>
#include <sys/stat.h>
#include <thread>
#include <unistd.h>

using namespace io2;
using namespace wormfs;

namespace {

const char* HEADER = "/.wormfs";

struct Mount {
    jobject fs;  // global reference to the Java WormFS
    std::string header;
    struct fuse* fuse = nullptr;
};

std::mutex mountsLock;
std::map<std::string, Mount*> mounts;

Mount* mount() { return static_cast<Mount*>(fuse_get_context()->private_data); }

JNIEnv* attach() {
    try {
        return currentEnv();
    } catch (const Error&) {
        JavaVM* vm = nullptr;
        JNIEnv* env = nullptr;
        jsize n = 0;
        JNI_GetCreatedJavaVMs(&vm, 1, &n);
        if (n == 0 || vm->AttachCurrentThreadAsDaemon(reinterpret_cast<void**>(&env), nullptr) != JNI_OK) throw;
        return env;
    }
}

// Runs f on the mounted FS, turning failures into -errno.
template <class F> int call(F f) {
    JNIEnv* env = nullptr;
    try {
        env = attach();
        return f(fs(env, mount()->fs));
    } catch (const Error& e) {
        return strstr(e.javaClass, "FileNotFound") ? -ENOENT : -EIO;
    } catch (...) {
        if (env && env->ExceptionCheck()) env->ExceptionClear();
        return -EIO;
    }
}

void fill(struct stat* st, bool dir, int64_t size, int64_t modified) {
    memset(st, 0, sizeof(*st));
    st->st_mode = dir ? S_IFDIR | 0555 : S_IFREG | 0444;
    st->st_nlink = dir ? 2 : 1;
    st->st_size = size;
    st->st_mtim.tv_sec = st->st_ctim.tv_sec = st->st_atim.tv_sec = modified / 1000;
    st->st_uid = getuid(), st->st_gid = getgid();
}

int getattr(const char* path, struct stat* st, struct fuse_file_info*) {
    if (!strcmp(path, HEADER)) return fill(st, false, mount()->header.size(), 0), 0;
    return call([&](FS* f) {
        Entry e;
        if (!f->stat(FS::norm(path), e)) return -ENOENT;
        fill(st, e.dir, e.dir ? 0 : e.size, e.modified);
        return 0;
    });
}

int readdir(const char* path, void* buf, fuse_fill_dir_t filler, off_t, struct fuse_file_info*, enum fuse_readdir_flags) {
    return call([&](FS* f) {
        std::vector<Entry> v;
        std::string dir = FS::norm(path);
        f->list(dir, false, true, v);
        filler(buf, ".", nullptr, 0, fuse_fill_dir_flags(0));
        filler(buf, "..", nullptr, 0, fuse_fill_dir_flags(0));
        if (dir.empty()) filler(buf, HEADER + 1, nullptr, 0, fuse_fill_dir_flags(0));
        for (auto& e : v) filler(buf, e.path.substr(e.path.rfind('/') + 1).c_str(), nullptr, 0, fuse_fill_dir_flags(0));
        return 0;
    });
}

int open(const char* path, struct fuse_file_info* fi) {
    if ((fi->flags & O_ACCMODE) != O_RDONLY) return -EROFS;
    fi->fh = 0;
    if (!strcmp(path, HEADER)) return 0;
    return call([&](FS* f) {
        fi->fh = reinterpret_cast<uint64_t>(f->open(FS::norm(path), -1).release());
        return 0;
    });
}

int read(const char* path, char* buf, size_t size, off_t offset, struct fuse_file_info* fi) {
    if (fi->fh == 0) {
        const std::string& h = mount()->header;
        size_t k = size_t(offset) < h.size() ? std::min(size, h.size() - size_t(offset)) : 0;
        memcpy(buf, h.data() + std::min(size_t(offset), h.size()), k);
        return int(k);
    }
    return call([&](FS*) {
        OpenFile* r = reinterpret_cast<OpenFile*>(fi->fh);
        r->seekTo(offset);
        return int(r->read(buf, size));
    });
}

int release(const char*, struct fuse_file_info* fi) {
    delete reinterpret_cast<OpenFile*>(fi->fh);
    return 0;
}

void serve(Mount* m, std::string path) {
    fuse_loop(m->fuse);
    {
        std::lock_guard<std::mutex> l(mountsLock);
        mounts.erase(path);
    }
    fuse_unmount(m->fuse);
    fuse_destroy(m->fuse);
    attach()->DeleteGlobalRef(m->fs);
    delete m;
}

}  // namespace

extern "C" {

JNIEXPORT jboolean JNICALL Java_exa_io2_fs_WormFSMountPoint_canMount(JNIEnv*, jclass) {
    return access("/dev/fuse", R_OK | W_OK) == 0;
}

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFSMountPoint_mountNative(JNIEnv* env, jclass, jobject wormFS, jstring path, jstring header,
                                                                    jboolean hierarchical, jboolean detach) {
    guard(env, [&] {
        setVM(env);
        jobject served = wormFS;
        jclass agg = env->FindClass("exa/io2/fs/AggregatedWormFS");
        if (!hierarchical && env->IsInstanceOf(wormFS, agg))
            served = env->CallObjectMethod(wormFS, env->GetMethodID(agg, "getParent", "()Lexa/io2/fs/WormFS;"));
        checkJava(env);
        fs(env, served);
        static struct fuse_operations ops;
        ops.getattr = getattr, ops.readdir = readdir, ops.open = open, ops.read = read, ops.release = release;
        std::string where = gni::toString(env, path);
        std::unique_ptr<Mount> m(new Mount());
        m->header = gni::toString(env, header);
        const char* argv[] = {"wormfs", "-o", "ro,fsname=wormfs", nullptr};
        struct fuse_args args = FUSE_ARGS_INIT(3, const_cast<char**>(argv));
        m->fuse = fuse_new(&args, &ops, sizeof(ops), m.get());
        if (m->fuse == nullptr) throw Error("cannot start FUSE for " + where);
        if (fuse_mount(m->fuse, where.c_str()) != 0) {
            fuse_destroy(m->fuse);
            throw Error("cannot mount a WormFS at " + where + " (FUSE needs /dev/fuse and fusermount3)");
        }
        m->fs = env->NewGlobalRef(served);
        {
            std::lock_guard<std::mutex> l(mountsLock);
            mounts[where] = m.get();
        }
        if (detach) std::thread(serve, m.release(), where).detach();
        else serve(m.release(), where);
    });
}

JNIEXPORT void JNICALL Java_exa_io2_fs_WormFSMountPoint_unmount(JNIEnv* env, jclass, jstring path) {
    guard(env, [&] {
        std::string where = gni::toString(env, path);
        std::lock_guard<std::mutex> l(mountsLock);
        auto i = mounts.find(where);
        if (i == mounts.end()) throw Error("no WormFS is mounted at " + where, "java/lang/IllegalArgumentException");
        fuse_exit(i->second->fuse);
        fuse_unmount(i->second->fuse);
    });
}

}  // extern "C"
