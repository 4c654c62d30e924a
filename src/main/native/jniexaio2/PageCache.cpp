// exa.io2.PageCache and PageCacheManager (see PageCache.h). The cache holds maxByteSize / pageSize
// pages in one pool; a page is loaded by the first thread that misses it (the others wait for it),
// pinned while it is copied or acquired, and otherwise evicted least recently used first. Nothing
// writes through it, so it never has dirty pages.
#include "PageCache.h"
#include "exa_io2_PageCache.h"
#include "exa_io2_PageCacheManager.h"

#include <cerrno>
#include <chrono>
#include <cstdlib>
#include <fcntl.h>
#include <fstream>
#include <sys/mman.h>
#include <unistd.h>

namespace io2 {

PageCacheManager::PageCacheManager(int maxIO) : slots(maxIO > 0 ? maxIO : 1) {}

size_t PageCacheManager::read(int fd, char* dst, size_t n, uint64_t off) {
    {
        std::unique_lock<std::mutex> l(m);
        cv.wait(l, [&] { return slots > 0; });
        slots--;
    }
    size_t done = 0;
    int error = 0;
    while (done < n) {
        ssize_t k = ::pread(fd, dst + done, n - done, off + done);
        if (k < 0 && errno == EINTR) continue;
        if (k < 0) error = errno;
        if (k <= 0) break;
        done += size_t(k);
    }
    {
        std::lock_guard<std::mutex> l(m);
        slots++;
    }
    cv.notify_one();
    if (error != 0) {
        errno = error;
        throwErrno("page cache read failed");
    }
    return done;
}

PageCache::PageCache(std::shared_ptr<PageCacheManager> manager, const Config& config) : manager(manager), config(config) {
    if (config.pageSize == 0 || config.maxByteSize < config.pageSize)
        throw Error("page cache of " + std::to_string(config.maxByteSize) + " bytes in pages of " +
                        std::to_string(config.pageSize), "java/lang/IllegalArgumentException");
    uint32_t count = uint32_t(config.maxByteSize / config.pageSize);
    poolSize = size_t(count) * config.pageSize;
    void* p = MAP_FAILED;
    if (!config.hugeTlbFsPath.empty()) {
        std::string name = config.hugeTlbFsPath + "/pagecache.XXXXXX";
        int fd = mkstemp(&name[0]);
        if (fd < 0) throwErrno("cannot create a file in " + config.hugeTlbFsPath);
        ::unlink(name.c_str());
        if (ftruncate(fd, poolSize) == 0) p = mmap(nullptr, poolSize, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
        ::close(fd);
    } else {
        p = mmap(nullptr, poolSize, PROT_READ | PROT_WRITE, MAP_PRIVATE | MAP_ANONYMOUS, -1, 0);
    }
    if (p == MAP_FAILED) throwErrno("cannot allocate a page cache of " + std::to_string(poolSize) + " bytes");
    pool = static_cast<char*>(p);
    pages.resize(count);
    for (uint32_t i = count; i > 0; i--) freePages.push_back(i - 1);
    st.size = count;
}

PageCache::~PageCache() { munmap(pool, poolSize); }

uint64_t PageCache::addFile() {
    std::lock_guard<std::mutex> l(m);
    st.nbFiles++;
    return nextFile++;
}

void PageCache::removeFile(uint64_t file) {
    std::lock_guard<std::mutex> l(m);
    st.nbFiles--;
    auto it = table.lower_bound({file, 0});
    while (it != table.end() && it->first.first == file) {
        Page& p = pages[it->second];
        if (p.pins == 0) lru.erase(p.lru);  // a closed file has no reader left: nothing pins or loads it
        freePages.push_back(it->second);
        it = table.erase(it);
    }
}

uint32_t PageCache::acquire(uint64_t file, int fd, uint64_t size, uint64_t index) {
    std::unique_lock<std::mutex> l(m);
    st.nbLookups++;
    bool waited = false;
    auto start = std::chrono::steady_clock::now();
    for (;;) {
        auto it = table.find({file, index});
        if (it == table.end()) break;
        Page& p = pages[it->second];
        if (p.loading) {
            waited = true;
            cv.wait(l);
            continue;
        }
        st.nbHits++;
        if (waited) {
            st.nbHitsWait++;
            st.hitsWaitTime += std::chrono::duration_cast<std::chrono::microseconds>(std::chrono::steady_clock::now() - start).count();
        }
        if (p.pins++ == 0) {
            lru.erase(p.lru);
            st.locked++;
        }
        return it->second;
    }
    st.nbFaults++;
    uint32_t id;
    if (!freePages.empty()) {
        id = freePages.back();
        freePages.pop_back();
    } else if (!lru.empty()) {
        st.nbHotFaults++;  // a fault that evicts a page: the cache is full
        id = lru.front();
        lru.pop_front();
        table.erase({pages[id].file, pages[id].index});
    } else {
        return NONE;
    }
    Page& p = pages[id];
    p.file = file;
    p.index = index;
    p.pins = 1;
    p.loading = true;
    st.locked++;
    table[{file, index}] = id;
    l.unlock();
    uint64_t off = index * config.pageSize;
    size_t want = size_t(std::min<uint64_t>(config.pageSize, size - off));
    size_t got = 0;
    try {
        got = manager->read(fd, pool + size_t(id) * config.pageSize, want, off);
    } catch (...) {
        l.lock();
        table.erase({file, index});
        p.loading = false;
        p.pins = 0;
        st.locked--;
        freePages.push_back(id);
        cv.notify_all();
        throw;
    }
    l.lock();
    st.nbIO++;
    p.length = got;
    p.loading = false;
    cv.notify_all();
    return id;
}

void PageCache::release(uint32_t id) {
    std::lock_guard<std::mutex> l(m);
    Page& p = pages[id];
    if (--p.pins == 0) {
        p.lru = lru.insert(lru.end(), id);
        st.locked--;
    }
}

size_t PageCache::read(uint64_t file, int fd, uint64_t size, uint64_t offset, char* dst, size_t len) {
    size_t done = 0;
    while (done < len && offset + done < size) {
        uint64_t at = offset + done;
        uint64_t index = at / config.pageSize, in = at % config.pageSize;
        uint32_t id = acquire(file, fd, size, index);
        if (id == NONE) {  // every page is pinned: read around the cache
            size_t k = manager->read(fd, dst + done, size_t(std::min<uint64_t>(len - done, config.pageSize - in)), at);
            if (k == 0) break;
            done += k;
            continue;
        }
        size_t k = pages[id].length > in ? size_t(std::min<uint64_t>(len - done, pages[id].length - in)) : 0;
        memcpy(dst + done, pool + size_t(id) * config.pageSize + in, k);
        release(id);
        if (k == 0) break;
        done += k;
    }
    return done;
}

const char* PageCache::pin(uint64_t file, int fd, uint64_t size, uint64_t offset, size_t len) {
    uint64_t index = offset / config.pageSize, in = offset % config.pageSize;
    if (len == 0 || in + len > config.pageSize) return nullptr;
    uint32_t id = acquire(file, fd, size, index);
    if (id == NONE) return nullptr;
    if (pages[id].length < in + len) {  // the file was shorter than its size said
        release(id);
        return nullptr;
    }
    return pool + size_t(id) * config.pageSize + in;
}

void PageCache::unpin(const char* address) { release(uint32_t(size_t(address - pool) / config.pageSize)); }

PageCache::Stats PageCache::stats() {
    std::lock_guard<std::mutex> l(m);
    Stats s = st;
    s.free = freePages.size();
    return s;
}

}  // namespace io2

using namespace io2;

namespace {

std::shared_ptr<PageCacheManager> managerOf(JNIEnv* env, jobject manager) {
    PageCacheManagerRef* ref = manager ? gni::get<PageCacheManagerRef>(env, manager) : nullptr;
    if (ref == nullptr) throw Error("no page cache manager, or it is released");
    return ref->manager;
}

void setCache(JNIEnv* env, jobject self, std::shared_ptr<PageCacheManager> manager, const PageCache::Config& config) {
    PageCacheRef* ref = new PageCacheRef();
    ref->cache = std::make_shared<PageCache>(manager, config);
    gni::setObject(env, self, ref);
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_PageCacheManager_initFileManager(JNIEnv* env, jobject self, jint maxIO) {
    guard(env, [&] {
        PageCacheManagerRef* ref = new PageCacheManagerRef();
        ref->manager = std::make_shared<PageCacheManager>(maxIO);
        gni::setObject(env, self, ref);
    });
}

JNIEXPORT void JNICALL Java_exa_io2_PageCacheManager_release(JNIEnv* env, jobject self) {
    delete gni::getObject(env, self);
    gni::setObject(env, self, nullptr);
}

JNIEXPORT void JNICALL Java_exa_io2_PageCache_initFromManager(JNIEnv* env, jobject self, jobject manager, jlong maxByteSize,
                                                              jlong pageSize, jlong maxLoss, jlong maxCommitedDirty,
                                                              jlong minCommitedDirty, jlong maxIoWrite, jint maxOpenFiles,
                                                              jstring hugeTlbFsPath) {
    guard(env, [&] {
        if (maxByteSize < 0 || pageSize < 0) throw Error("negative size", "java/lang/IllegalArgumentException");
        PageCache::Config c{uint64_t(maxByteSize), uint64_t(pageSize), uint64_t(maxLoss), uint64_t(maxCommitedDirty),
                            uint64_t(minCommitedDirty), uint64_t(maxIoWrite), maxOpenFiles, gni::toString(env, hugeTlbFsPath)};
        setCache(env, self, managerOf(env, manager), c);
    });
}

// A configuration is a file of "key=value" lines (path absolute, or relative to $NGCONFIGDIR)
// whose keys are the parameters of PageCache.fromManager and maxIO of the file manager; the
// missing ones take the defaults of PageCache.fromManager(manager) and newFileManager().
JNIEXPORT void JNICALL Java_exa_io2_PageCache_initFromConfig(JNIEnv* env, jobject self, jstring configName) {
    guard(env, [&] {
        std::string name = gni::toString(env, configName);
        const char* dir = getenv("NGCONFIGDIR");
        if (!name.empty() && name[0] != '/' && dir != nullptr) name = std::string(dir) + "/" + name;
        std::ifstream in(name);
        if (!in) throw Error("cannot read page cache configuration " + name);
        std::map<std::string, std::string> v;
        for (std::string line; std::getline(in, line);) {
            size_t eq = line.find('=');
            if (eq != std::string::npos && line[0] != '#') v[line.substr(0, eq)] = line.substr(eq + 1);
        }
        auto num = [&](const char* key, uint64_t dflt) { return v.count(key) ? std::stoull(v[key]) : dflt; };
        const uint64_t MB = 1024 * 1024;
        PageCache::Config c{num("maxByteSize", 128 * MB), num("pageSize", 8192), num("maxLoss", 32 * MB),
                            num("maxCommitedDirty", 32 * MB), num("minCommitedDirty", 8 * MB), num("maxIoWrite", 32 * MB),
                            int(num("maxOpenFiles", 256)), v["hugeTlbFsPath"]};
        setCache(env, self, std::make_shared<PageCacheManager>(int(num("maxIO", 32))), c);
    });
}

JNIEXPORT jobject JNICALL Java_exa_io2_PageCache_getStatistics(JNIEnv* env, jobject self) {
    return guard(env, [&]() -> jobject {
        PageCacheRef* ref = gni::get<PageCacheRef>(env, self);
        if (ref == nullptr) throw Error("PageCache is released", "java/lang/IllegalStateException");
        PageCache::Stats s = ref->cache->stats();
        jclass c = env->FindClass("exa/io2/PageCacheStats");
        jobject o = env->NewObject(c, env->GetMethodID(c, "<init>", "()V"));
        checkJava(env);
        std::pair<const char*, uint64_t> fields[] = {
            {"nbFiles", s.nbFiles}, {"nbLookups", s.nbLookups}, {"nbHits", s.nbHits}, {"nbHitsWait", s.nbHitsWait},
            {"hitsWaitTime", s.hitsWaitTime}, {"nbIO", s.nbIO}, {"nbFaults", s.nbFaults}, {"nbHotFaults", s.nbHotFaults},
            {"nbWritten", s.nbWritten}, {"size", s.size}, {"free", s.free}, {"dirty", s.dirty}, {"locked", s.locked}};
        for (auto& f : fields) env->SetLongField(o, env->GetFieldID(c, f.first, "J"), jlong(f.second));
        env->DeleteLocalRef(c);
        return o;
    });
}

JNIEXPORT void JNICALL Java_exa_io2_PageCache_release(JNIEnv* env, jobject self) {
    delete gni::getObject(env, self);
    gni::setObject(env, self, nullptr);
}

}  // extern "C"
