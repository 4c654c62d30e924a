// exa.io2.PageCache and PageCacheManager on the C++ side: a user-space cache of file pages that
// FileRAMs of type PageCache read through, and the manager that bounds the reads in flight.
#ifndef EXA_IO2_PAGECACHE_H
#define EXA_IO2_PAGECACHE_H

#include "io2.h"

#include <condition_variable>
#include <list>
#include <map>
#include <memory>
#include <mutex>

namespace io2 {

// Reads files for page caches, at most maxIO reads at a time.
class PageCacheManager {
public:
    explicit PageCacheManager(int maxIO);
    // n bytes at off, fewer only at the end of the file (Error on failure).
    size_t read(int fd, char* dst, size_t n, uint64_t off);

private:
    std::mutex m;
    std::condition_variable cv;
    int slots;
};

class PageCache {
public:
    struct Config {
        uint64_t maxByteSize, pageSize, maxLoss, maxCommitedDirty, minCommitedDirty, maxIoWrite;
        int maxOpenFiles;
        std::string hugeTlbFsPath;  // pages in a file of this hugetlbfs mount, when not empty
    };
    // The fields of exa.io2.PageCacheStats (counts of pages; wait time in microseconds).
    struct Stats {
        uint64_t nbFiles = 0, nbLookups = 0, nbHits = 0, nbHitsWait = 0, hitsWaitTime = 0, nbIO = 0, nbFaults = 0,
                 nbHotFaults = 0, nbWritten = 0, size = 0, free = 0, dirty = 0, locked = 0;
    };
    PageCache(std::shared_ptr<PageCacheManager> manager, const Config& config);
    ~PageCache();
    uint64_t pageSize() const { return config.pageSize; }
    // A file that reads through the cache, and its end.
    uint64_t addFile();
    void removeFile(uint64_t file);
    // Copies len bytes at offset of the file (fd, size) through the cache; returns the count.
    size_t read(uint64_t file, int fd, uint64_t size, uint64_t offset, char* dst, size_t len);
    // The address of [offset, offset + len) in a pinned page, or nullptr when it spans pages or
    // no page can be had; unpin(address) gives it back.
    const char* pin(uint64_t file, int fd, uint64_t size, uint64_t offset, size_t len);
    void unpin(const char* address);
    Stats stats();

private:
    static const uint32_t NONE = ~0u;
    struct Page {
        uint64_t file = 0, index = 0;
        size_t length = 0;
        int pins = 0;
        bool loading = false;
        std::list<uint32_t>::iterator lru;
    };
    // The page (index) of the file, loaded and pinned, or NONE when every page is pinned.
    uint32_t acquire(uint64_t file, int fd, uint64_t size, uint64_t index);
    void release(uint32_t page);

    std::shared_ptr<PageCacheManager> manager;
    Config config;
    char* pool = nullptr;
    size_t poolSize = 0;
    std::mutex m;
    std::condition_variable cv;
    std::vector<Page> pages;
    std::map<std::pair<uint64_t, uint64_t>, uint32_t> table;
    std::list<uint32_t> lru;  // loaded pages that nobody pins, least recently used first
    std::vector<uint32_t> freePages;
    Stats st;
    uint64_t nextFile = 1;
};

// The objects of the Java PageCache and PageCacheManager (GNIObjects that release() clears);
// the FileRAMs that read through a cache keep it alive.
struct PageCacheRef : gni::Object {
    std::shared_ptr<PageCache> cache;
};
struct PageCacheManagerRef : gni::Object {
    std::shared_ptr<PageCacheManager> manager;
};

}  // namespace io2

#endif
