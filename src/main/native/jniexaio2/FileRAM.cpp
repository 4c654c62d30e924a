// exa.io2.FileRAM and FileRAM.ThreadData: files held for reading (see FileRAM.h), and the registry
// of their memory mappings that XMMap.getStats reads.
#include "FileRAM.h"
#include "PageCache.h"
#include "exa_io2_FileRAM.h"
#include "exa_io2_FileRAM_ThreadData.h"

#include <cerrno>
#include <cstdlib>
#include <fcntl.h>
#include <mutex>
#include <sys/mman.h>
#include <sys/stat.h>
#include <unistd.h>

namespace io2 {

namespace {

const uint64_t ALIGN = 4096;

uint64_t pageBytes() {
    static uint64_t p = uint64_t(sysconf(_SC_PAGESIZE));
    return p;
}

uint64_t residentPages(const char* address, uint64_t length) {
    if (length == 0) return 0;
    std::vector<unsigned char> v((length + pageBytes() - 1) / pageBytes());
    if (mincore(const_cast<char*>(address), length, v.data()) != 0) return 0;
    uint64_t k = 0;
    for (unsigned char c : v) k += c & 1;
    return k;
}

struct Registry {
    struct Entry {
        uint64_t length, prefetched;
    };
    std::mutex m;
    std::map<const char*, Entry> live;
    xmmap::Stats totals;
};

Registry& registry() {
    static Registry* r = new Registry();  // never destroyed: mappings may be released at exit
    return *r;
}

void registerMapping(const char* address, uint64_t length, bool loaded) {
    Registry& r = registry();
    std::lock_guard<std::mutex> l(r.m);
    uint64_t prefetched = loaded ? (length + pageBytes() - 1) / pageBytes() : 0;
    r.live[address] = {length, prefetched};
    r.totals.totalCreatedMappingCount++;
    r.totals.totalMappedMemory += length;
    r.totals.totalPagePrefetchCount += prefetched;
}

void unregisterMapping(const char* address) {
    Registry& r = registry();
    std::lock_guard<std::mutex> l(r.m);
    auto it = r.live.find(address);
    if (it == r.live.end()) return;
    uint64_t resident = residentPages(address, it->second.length);
    r.totals.totalReleasedMappingCount++;
    r.totals.totalUnmappedMemory += it->second.length;
    r.totals.totalPopulatedMemory += resident * pageBytes();
    r.totals.totalReclaimedMemory += resident * pageBytes();
    r.totals.totalPageReclamationCount += resident;
    r.totals.totalPageFaultCount += resident > it->second.prefetched ? resident - it->second.prefetched : 0;
    r.live.erase(it);
}

int openRead(const std::string& path, int flags = 0) {
    int fd = ::open(path.c_str(), O_RDONLY | O_CLOEXEC | flags);
    if (fd < 0 && flags != 0 && errno == EINVAL) fd = ::open(path.c_str(), O_RDONLY | O_CLOEXEC);
    if (fd < 0) throwErrno("cannot open " + path);
    return fd;
}

// Reads into dst[0, n) with pread at off, or with read when off < 0, until want bytes are in (fewer
// only at the end): an O_DIRECT read asks for whole blocks past the end of the file.
size_t readAt(int fd, char* dst, size_t n, int64_t off, size_t want) {
    size_t done = 0;
    while (done < want) {
        ssize_t k = off < 0 ? ::read(fd, dst + done, n - done) : ::pread(fd, dst + done, n - done, off + done);
        if (k < 0 && errno == EINTR) continue;
        if (k < 0) throwErrno("cannot read file");
        if (k == 0) break;
        done += size_t(k);
    }
    return done;
}

}  // namespace

xmmap::Stats xmmap::stats(bool detailed) {
    Registry& r = registry();
    std::lock_guard<std::mutex> l(r.m);
    Stats s = r.totals;
    for (auto& e : r.live) {
        uint64_t resident = residentPages(e.first, e.second.length);
        s.mappingCount++;
        s.mappedMemory += e.second.length;
        s.populatedMemory += resident * pageBytes();
        s.totalPopulatedMemory += resident * pageBytes();
        s.totalPageFaultCount += resident > e.second.prefetched ? resident - e.second.prefetched : 0;
        if (detailed) s.mappings.push_back({uint64_t(uintptr_t(e.first)), e.second.length, resident * pageBytes()});
    }
    return s;
}

std::shared_ptr<FileData> FileData::open(const std::string& path, Type type, bool lock, bool load, int advice,
                                         std::shared_ptr<PageCache> cache) {
    if (type == None || type == Wrapper || type == Empty || (type == PageCached && !cache))
        throw Error("cannot open " + path + " as FileRAM type " + std::to_string(type), "java/lang/IllegalArgumentException");
    std::shared_ptr<FileData> f(new FileData(type));
    f->fd = openRead(path, type == PReadDirect ? O_DIRECT : 0);
    struct stat st;
    if (fstat(f->fd, &st) != 0) throwErrno("cannot stat " + path);
    f->n = uint64_t(st.st_size);
    if (type == MMap) {
        if (f->n > 0) {
            void* p = mmap(nullptr, f->n, PROT_READ, MAP_SHARED | (load ? MAP_POPULATE : 0), f->fd, 0);
            if (p == MAP_FAILED) throwErrno("cannot map " + path);
            f->base = static_cast<char*>(p);
            f->mapped = true;
            registerMapping(f->base, f->n, load);
            static const int advices[] = {MADV_NORMAL, MADV_SEQUENTIAL, MADV_RANDOM};
            madvise(p, f->n, advices[advice >= 0 && advice < 3 ? advice : 0]);
            if (lock && mlock(p, f->n) != 0) throwErrno("cannot lock " + path + " in memory");
        }
    } else if (type == PageCached) {
        f->cache = cache;
        f->cacheFile = cache->addFile();
        return f;
    } else if (type == PRead) {
        return f;
    } else {
        // PReadDirect, Sequential, Legacy: the whole file is read into memory now
        uint64_t rounded = (f->n + ALIGN - 1) / ALIGN * ALIGN;
        void* p = nullptr;
        if (posix_memalign(&p, ALIGN, rounded > 0 ? rounded : ALIGN) != 0) throw std::bad_alloc();
        f->base = static_cast<char*>(p);
        if (type == Sequential) posix_fadvise(f->fd, 0, 0, POSIX_FADV_SEQUENTIAL);
        size_t got = readAt(f->fd, f->base, type == PReadDirect ? rounded : f->n, type == PReadDirect ? 0 : -1, f->n);
        if (got < f->n) throw Error("short read of " + path);
    }
    ::close(f->fd);
    f->fd = -1;
    return f;
}

std::shared_ptr<FileData> FileData::wrap(std::vector<char> bytes) {
    std::shared_ptr<FileData> f(new FileData(bytes.empty() ? Empty : Wrapper));
    f->owned = std::move(bytes);
    f->n = f->owned.size();
    f->base = f->owned.data();
    return f;
}

FileData::~FileData() {
    if (mapped) {
        unregisterMapping(base);
        munmap(base, n);
    } else if (owned.empty() && base != nullptr) {
        free(base);
    }
    if (cache) cache->removeFile(cacheFile);
    if (fd >= 0) ::close(fd);
}

size_t FileData::copy(uint64_t offset, char* dst, size_t len) {
    if (offset >= n) return 0;
    len = size_t(std::min<uint64_t>(len, n - offset));
    if (base != nullptr) {
        memcpy(dst, base + offset, len);
        return len;
    }
    if (cache) return cache->read(cacheFile, fd, n, offset, dst, len);
    return readAt(fd, dst, len, int64_t(offset), len);
}

const char* FileData::pin(uint64_t offset, size_t len) {
    return cache ? cache->pin(cacheFile, fd, n, offset, len) : nullptr;
}

FileRAMThread::~FileRAMThread() {
    for (auto& h : held)
        if (h.second.pinned) data->pageCache()->unpin(h.first);
}

const char* FileRAMThread::acquire(uint64_t offset, uint64_t size) {
    if (offset > data->size() || size > data->size() - offset)
        throw Error("range " + std::to_string(offset) + "+" + std::to_string(size) + " is past the end of the file",
                    "java/io/EOFException");
    const char* address = data->memory() != nullptr ? data->memory() + offset : data->pin(offset, size);
    if (address != nullptr) {
        Held& h = held[address];
        h.pinned = data->memory() == nullptr;
        if (h.pinned && h.count > 0) data->pageCache()->unpin(address);  // held already: one pin is enough
        h.count++;
        return address;
    }
    std::unique_ptr<char[]> copy(new char[size > 0 ? size : 1]);
    data->copy(offset, copy.get(), size);
    address = copy.get();
    Held& h = held[address];
    h.copy = std::move(copy);
    h.count = 1;
    return address;
}

void FileRAMThread::release(const char* address) {
    auto it = held.find(address);
    if (it == held.end()) throw Error("address was not acquired by this thread data", "java/lang/IllegalArgumentException");
    if (--it->second.count > 0) return;
    if (it->second.pinned) data->pageCache()->unpin(address);
    held.erase(it);
}

}  // namespace io2

using namespace io2;

namespace {

std::shared_ptr<PageCache> cacheOf(JNIEnv* env, jobject cache) {
    PageCacheRef* ref = cache ? gni::get<PageCacheRef>(env, cache) : nullptr;
    if (ref == nullptr) throw Error("no page cache, or it is released");
    return ref->cache;
}

void open(JNIEnv* env, jobject self, jstring path, FileData::Type type, bool lock = false, bool load = false,
          int advice = 2, jobject cache = nullptr) {
    guard(env, [&] {
        std::shared_ptr<PageCache> c = type == FileData::PageCached ? cacheOf(env, cache) : nullptr;
        gni::setObject(env, self, new FileRAM(FileData::open(gni::toString(env, path), type, lock, load, advice, c)));
    });
}

FileRAMThread* thread(JNIEnv* env, jobject self) {
    FileRAMThread* t = gni::get<FileRAMThread>(env, self);
    if (t == nullptr) throw Error("FileRAM.ThreadData is released", "java/lang/IllegalStateException");
    return t;
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_FileRAM_mmap(JNIEnv* env, jobject self, jstring path, jboolean lock, jboolean load, jint advice) {
    open(env, self, path, FileData::MMap, lock, load, advice);
}

JNIEXPORT void JNICALL Java_exa_io2_FileRAM_seq(JNIEnv* env, jobject self, jstring path) {
    open(env, self, path, FileData::Sequential);
}

JNIEXPORT void JNICALL Java_exa_io2_FileRAM_direct(JNIEnv* env, jobject self, jstring path) {
    open(env, self, path, FileData::PReadDirect);
}

JNIEXPORT void JNICALL Java_exa_io2_FileRAM_random(JNIEnv* env, jobject self, jstring path) {
    open(env, self, path, FileData::PRead);
}

JNIEXPORT void JNICALL Java_exa_io2_FileRAM_pageCache(JNIEnv* env, jobject self, jstring path, jobject cache) {
    open(env, self, path, FileData::PageCached, false, false, 2, cache);
}

JNIEXPORT void JNICALL Java_exa_io2_FileRAM_00024ThreadData_init(JNIEnv* env, jobject self, jobject parent) {
    guard(env, [&] {
        FileRAM* f = parent ? gni::get<FileRAM>(env, parent) : nullptr;
        if (f == nullptr) throw Error("FileRAM is closed", "java/lang/IllegalStateException");
        gni::setObject(env, self, new FileRAMThread(f->data));
    });
}

JNIEXPORT jint JNICALL Java_exa_io2_FileRAM_00024ThreadData_copyData(JNIEnv* env, jobject self, jlong offset, jbyteArray data,
                                                                     jint off, jint len) {
    return guard(env, [&]() -> jint {
        if (offset < 0 || off < 0 || len < 0 || off > env->GetArrayLength(data) - len)
            throw Error("bad offset or length", "java/lang/IndexOutOfBoundsException");
        std::vector<char> b(len);
        size_t k = thread(env, self)->data->copy(uint64_t(offset), b.data(), size_t(len));
        env->SetByteArrayRegion(data, off, jsize(k), reinterpret_cast<const jbyte*>(b.data()));
        return jint(k);
    });
}

JNIEXPORT jlong JNICALL Java_exa_io2_FileRAM_00024ThreadData_mappingSize(JNIEnv* env, jobject self) {
    return guard(env, [&]() -> jlong { return jlong(thread(env, self)->data->size()); });
}

JNIEXPORT jlong JNICALL Java_exa_io2_FileRAM_00024ThreadData_acquireDataAddrEx(JNIEnv* env, jobject self, jlong offset, jlong size) {
    return guard(env, [&]() -> jlong {
        if (offset < 0 || size < 0) throw Error("negative offset or size", "java/lang/IllegalArgumentException");
        return jlong(reinterpret_cast<uintptr_t>(thread(env, self)->acquire(uint64_t(offset), uint64_t(size))));
    });
}

JNIEXPORT jlong JNICALL Java_exa_io2_FileRAM_00024ThreadData_acquireDataAddr(JNIEnv* env, jobject self) {
    return guard(env, [&]() -> jlong { return jlong(reinterpret_cast<uintptr_t>(thread(env, self)->acquire())); });
}

JNIEXPORT void JNICALL Java_exa_io2_FileRAM_00024ThreadData_releaseDataAddr(JNIEnv* env, jobject self, jlong address) {
    guard(env, [&] { thread(env, self)->release(reinterpret_cast<const char*>(uintptr_t(address))); });
}

}  // extern "C"
