// exa.io2.fs.MemoryWormFS (memory: URIs): the files live in this process, one file system per
// name (scheme, host and path of the URI), shared by every MemoryWormFS opened on that name.
#include "wormfs.h"
#include "exa_io2_fs_MemoryWormFS.h"

#include <atomic>
#include <chrono>
#include <map>
#include <mutex>

using namespace io2;
using namespace wormfs;

namespace {

typedef std::shared_ptr<const std::vector<char>> Bytes;

struct File {
    Bytes data;
    int64_t modified;
};

struct Store {
    std::mutex m;
    std::map<std::string, File> files;
};

std::mutex registryLock;
std::map<std::string, std::shared_ptr<Store>> registry;
std::atomic<long> openedFiles{0};

std::string key(std::string uri) {
    uri = uri.substr(0, uri.find_first_of("?#"));
    while (!uri.empty() && uri.back() == '/') uri.pop_back();
    return uri;
}

int64_t now() {
    return std::chrono::duration_cast<std::chrono::milliseconds>(std::chrono::system_clock::now().time_since_epoch()).count();
}

bool under(const std::string& path, const std::string& dir) {
    return path.size() > dir.size() && path.compare(0, dir.size(), dir) == 0 && path[dir.size()] == '/';
}

class MemReader : public OpenFile {
public:
    MemReader(Bytes data, long bufferSize) : OpenFile(bufferSize), data(data) { openedFiles++; }
    ~MemReader() { openedFiles--; }

protected:
    size_t backendRead(char* dst, size_t n) override {
        size_t k = std::min(n, data->size() - std::min(off, data->size()));
        memcpy(dst, data->data() + off, k);
        off += k;
        return k;
    }
    void backendSeekTo(int64_t o) override {
        if (o < 0 || size_t(o) > data->size()) throw Error("seek outside the file");
        off = size_t(o);
    }

private:
    Bytes data;
    size_t off = 0;
};

class MemNew : public NewFile {
public:
    MemNew(std::shared_ptr<Store> store, const std::string& path, long bufferSize)
        : NewFile(path, bufferSize), store(store), data(new std::vector<char>()) {}
    std::unique_ptr<OpenFile> reread() override { return std::unique_ptr<OpenFile>(new MemReader(data, -1)); }

protected:
    void backendWrite(const char* p, size_t n) override {
        if (size_t(at) < data->size()) {
            size_t k = std::min(n, data->size() - size_t(at));
            memcpy(data->data() + at, p, k);
            data->insert(data->end(), p + k, p + n);
        } else {
            data->insert(data->end(), p, p + n);
        }
        at += n;
    }
    void backendSeekTo(int64_t o) override {
        if (o < 0 || size_t(o) > data->size()) throw Error("seek outside the file");
        at = o;
    }
    void publish() override {
        std::lock_guard<std::mutex> l(store->m);
        store->files[path] = File{data, now()};
    }
    void discard() override { data->clear(); }

private:
    std::shared_ptr<Store> store;
    std::shared_ptr<std::vector<char>> data;
    int64_t at = 0;
};

class MemoryFS : public FS {
public:
    MemoryFS(std::shared_ptr<Store> store, bool readOnly) : FS(readOnly), store(store) {}

    std::unique_ptr<NewFile> create(const std::string& path, int access, long bufferSize) override {
        if (path.empty()) throw Error("a new file needs a path", "java/lang/IllegalArgumentException");
        Entry e;
        if ((access & New) && stat(path, e)) throw Error("WormFS file already exists: " + path);
        return std::unique_ptr<NewFile>(new MemNew(store, path, bufferSize));
    }
    std::unique_ptr<OpenFile> open(const std::string& path, long bufferSize) override {
        std::lock_guard<std::mutex> l(store->m);
        auto i = store->files.find(path);
        if (i == store->files.end()) throw Error("cannot open " + path + ": no such file", "java/io/FileNotFoundException");
        return std::unique_ptr<OpenFile>(new MemReader(i->second.data, bufferSize));
    }
    bool stat(const std::string& path, Entry& e) override {
        std::lock_guard<std::mutex> l(store->m);
        e = Entry();
        e.path = path;
        auto i = store->files.find(path);
        if (i != store->files.end()) {
            e.size = int64_t(i->second.data->size());
            e.modified = e.changed = e.accessed = i->second.modified;
            return true;
        }
        e.dir = true;
        i = store->files.upper_bound(path + "/");
        return path.empty() || (i != store->files.end() && under(i->first, path));
    }
    // Directories are those of the file paths.
    void list(const std::string& dir, bool recurse, bool, std::vector<Entry>& out) override {
        std::lock_guard<std::mutex> l(store->m);
        std::map<std::string, Entry> found;
        for (auto i = store->files.upper_bound(dir + "/"); i != store->files.end() && under(i->first, dir); ++i) {
            for (size_t s = i->first.find('/', dir.size() + 1); s != std::string::npos; s = i->first.find('/', s + 1)) {
                Entry& d = found[i->first.substr(0, s)];
                d.path = i->first.substr(0, s), d.dir = true;
                d.modified = d.changed = d.accessed = std::max(d.modified, i->second.modified);
                if (!recurse) break;
            }
            if (!recurse && i->first.find('/', dir.size() + 1) != std::string::npos) continue;
            Entry& f = found[i->first];
            f.path = i->first, f.size = int64_t(i->second.data->size());
            f.modified = f.changed = f.accessed = i->second.modified;
        }
        for (auto& e : found) out.push_back(e.second);
    }
    bool remove(const std::string& path) override {
        std::lock_guard<std::mutex> l(store->m);
        bool removed = store->files.erase(path) > 0;
        for (auto i = store->files.upper_bound(path + "/"); i != store->files.end() && (path.empty() || under(i->first, path));) {
            i = store->files.erase(i);
            removed = true;
        }
        return removed || path.empty();
    }
    int visibility() override { return 1; }

    std::shared_ptr<Store> store;
};

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_fs_MemoryWormFS_init(JNIEnv* env, jobject self, jstring uri, jboolean readOnly) {
    guard(env, [&] {
        setVM(env);
        std::string name = key(gni::toString(env, uri));
        std::lock_guard<std::mutex> l(registryLock);
        std::shared_ptr<Store>& s = registry[name];
        if (!s) s.reset(new Store());
        gni::setObject(env, self, new MemoryFS(s, readOnly));
    });
}

JNIEXPORT jboolean JNICALL Java_exa_io2_fs_MemoryWormFS_fsExists(JNIEnv* env, jclass, jstring uri) {
    return guard(env, [&]() -> jboolean {
        std::lock_guard<std::mutex> l(registryLock);
        return registry.count(key(gni::toString(env, uri))) > 0;
    });
}

JNIEXPORT jlong JNICALL Java_exa_io2_fs_MemoryWormFS_numberOfFiles(JNIEnv*, jclass) {
    std::lock_guard<std::mutex> l(registryLock);
    jlong n = 0;
    for (auto& s : registry) {
        std::lock_guard<std::mutex> m(s.second->m);
        n += s.second->files.size();
    }
    return n;
}

JNIEXPORT jlong JNICALL Java_exa_io2_fs_MemoryWormFS_numberOfOpenedFiles(JNIEnv*, jclass) {
    return openedFiles;
}

}  // extern "C"
