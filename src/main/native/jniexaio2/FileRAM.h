// exa.io2.FileRAM on the C++ side: a file held for reading in one of the ways of FileRAM.Types.
// Its bytes (FileData) are shared by the Java FileRAM and its ThreadData objects, and stay valid
// until the last of them is released. Other libraries include this header: WormFS.openFileRAM
// (libjniexaio2fs) builds FileRAMs, GDS maps its dictionaries through them.
#ifndef EXA_IO2_FILERAM_H
#define EXA_IO2_FILERAM_H

#include "io2.h"

#include <map>
#include <memory>

namespace io2 {

class PageCache;

// The bytes of one file.
class FileData {
public:
    // The ordinals of exa.io2.FileRAM.Types.
    enum Type { None, PRead, PReadDirect, MMap, PageCached, Sequential, Legacy, Wrapper, Empty };
    // Opens path (Error on failure). lock, load and advice (FileRAM.MEMORYADVISE_*) are for MMap,
    // cache for PageCached.
    static std::shared_ptr<FileData> open(const std::string& path, Type type, bool lock = false, bool load = false,
                                          int advice = 2, std::shared_ptr<PageCache> cache = nullptr);
    // Bytes that someone else read (Wrapper, or Empty when there are none).
    static std::shared_ptr<FileData> wrap(std::vector<char> bytes);
    ~FileData();
    Type type() const { return t; }
    uint64_t size() const { return n; }
    // The whole file in memory, or nullptr for the types that read on demand (PRead, PageCached).
    const char* memory() const { return base; }
    // Copies at most len bytes at offset into dst; returns the count (0 at or past the end).
    size_t copy(uint64_t offset, char* dst, size_t len);
    // The page cache's page holding [offset, offset + len), pinned until PageCache::unpin, or nullptr.
    const char* pin(uint64_t offset, size_t len);
    PageCache* pageCache() const { return cache.get(); }

private:
    explicit FileData(Type t) : t(t) {}
    Type t;
    uint64_t n = 0;
    char* base = nullptr;
    int fd = -1;
    bool mapped = false;
    std::vector<char> owned;
    std::shared_ptr<PageCache> cache;
    uint64_t cacheFile = 0;
};

// The object of a Java FileRAM.
class FileRAM : public gni::Object {
public:
    explicit FileRAM(std::shared_ptr<FileData> data) : data(std::move(data)) {}
    std::shared_ptr<FileData> data;
};

// The object of a Java FileRAM.ThreadData: the addresses that one thread acquired, each valid
// until it is released as many times as it was acquired.
class FileRAMThread : public gni::Object {
public:
    explicit FileRAMThread(std::shared_ptr<FileData> data) : data(std::move(data)) {}
    ~FileRAMThread();
    // The bytes [offset, offset + size): Error (EOFException) past the end of the file.
    const char* acquire(uint64_t offset, uint64_t size);
    const char* acquire() { return acquire(0, data->size()); }
    // Error (IllegalArgumentException) for an address that is not held.
    void release(const char* address);
    std::shared_ptr<FileData> data;

private:
    struct Held {
        std::unique_ptr<char[]> copy;
        bool pinned = false;
        int count = 0;
    };
    std::map<const char*, Held> held;
};

// The memory mappings that FileData of type MMap hold in this process (read by XMMap.getStats).
namespace xmmap {
struct Mapping {
    uint64_t address, length, populated;
};
struct Stats {
    uint64_t mappingCount = 0, mappedMemory = 0, populatedMemory = 0;
    uint64_t totalCreatedMappingCount = 0, totalReleasedMappingCount = 0, totalMappedMemory = 0, totalUnmappedMemory = 0;
    uint64_t totalPopulatedMemory = 0, totalReclaimedMemory = 0;
    uint64_t totalPagePrefetchCount = 0, totalPageFaultCount = 0, totalPageReclamationCount = 0;
    std::vector<Mapping> mappings;  // only when detailed
};
// Populated memory is what mincore reports resident; prefetched pages are those of the mappings
// loaded at creation; faulted pages are the resident pages beyond the prefetched ones; at release,
// the resident pages are reclaimed.
Stats stats(bool detailed);
}  // namespace xmmap

}  // namespace io2

#endif
